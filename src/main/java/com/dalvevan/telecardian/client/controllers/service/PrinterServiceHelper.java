/*
 * Client-side wrapper that turns printing requests into messages, using the same codes and bundle
 * keys that PrinterCommunicatorManager.processMessage reads. Delivery is left to the base helper's
 * sendMessage.
 */
package com.dalvevan.telecardian.client.controllers.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.dalvevan.telecardian.client.models.EcgPrintParam;

public class PrinterServiceHelper extends DeviceServiceHelper {

    private static final String TAG2 = PrinterServiceHelper.class.getSimpleName();

    public PrinterServiceHelper(Context context, int printerCommunicatorId, HelperCallback callback) {
        super(context, printerCommunicatorId, 2, callback);
    }

    /**
     * Selects the recorder communicator whose live data the next startPrint draws, so send this
     * first.
     */
    public void setStreamDataCommunicatorId(int dataCommunicatorId) {
        Log.d(TAG2, "setStreamDataCommunicatorId");
        Message msg = Message.obtain(null, 1101);
        Bundle bundle = new Bundle();
        bundle.putInt("STREAM_DATA_COMMUNICATOR_ID", dataCommunicatorId);
        msg.setData(bundle);
        sendMessage(msg);
    }

    public void startPrint(EcgPrintParam printParams) {
        Log.d(TAG2, "startPrint");
        Message msg = Message.obtain(null, 1102);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ECG_PRINT_PARAM", printParams);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Prints a saved record by file name; the manager opens it and uses it as the data source.
     */
    public void startFilePrint(String fileName, EcgPrintParam printParams) {
        Log.d(TAG2, "startPrint");
        Message msg = Message.obtain(null, 1103);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ECG_PRINT_PARAM", printParams);
        bundle.putString("RECORD_FILE_NAME", fileName);
        msg.setData(bundle);
        sendMessage(msg);
    }
}
