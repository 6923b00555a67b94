/*
 * Downloads the server reply and passes it to TelecardianApi.parseRegGuid, so the result is the
 * rGUID of the last Reg element under RS, or an empty string when there is none.
 */
package com.dalvevan.telecardian.client.controllers.telecardian;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Reads the recorder GUID from the server response stream
 */
class RegGuidTask extends TelecardianApi.DownloadTask<String> {

    @Override
    String parseStream(InputStream stream) throws IOException, SAXException {
        return TelecardianApi.parseRegGuid(stream);
    }

    protected RegGuidTask() {
        super(null);
    }
}
