/*
 * Streams a multipart/form-data POST over one HttpURLConnection. The constructor opens the
 * connection and its output stream. Each addFilePart writes a part header, the file's bytes and a
 * line break. finish writes the closing boundary, closes the body and reads the status, and
 * disconnect releases the connection. Calls must keep that order, and progress restarts from 0 for
 * each file.
 */
package com.dalvevan.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts files as multipart/form-data to a URL. Upload progress goes to the callback as status 7
 * with the percent sent.
 */
public class MultipartUploader {
    private static final String LINE = "\r\n";
    /**
     * The boundary separates the parts and must not occur in the data; it is built from the
     * current time.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final ProgressCallback2<?> callback;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartUploader(String url, String charset, ProgressCallback2<?> callback) throws IOException {
        this.charset = charset;
        this.callback = callback;
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // Chunked streaming sends the body without knowing its total length up front.
        connection.setChunkedStreamingMode(8192);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = connection.getOutputStream();
    }

    /** path is a file path, a file: URI (as the archive stores file names) or a content: URI. */
    public void addFilePart(Context context, String fieldName, String path) throws IOException {
        Uri uri = Uri.parse(path);
        if ("file".equals(uri.getScheme()))
            path = uri.getPath();
        boolean content = "content".equals(uri.getScheme());
        String fileName = new File(path).getName();
        // For a content: URI, the name and size are replaced by the provider's OpenableColumns
        // values when the query finds a row.
        long length = new File(path).length();
        if (content) {
            try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    fileName = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    length = c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE));
                }
            }
        }
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName + "\"" + LINE
                + "Content-Type: application/octet-stream" + LINE
                + "Content-Transfer-Encoding: binary" + LINE + LINE);
        try (InputStream in = content ? context.getContentResolver().openInputStream(uri) : new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            long sent = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                sent += n;
                // The percent is computed in long arithmetic, so large files do not overflow: 4096
                // of 8192 bytes sent gives 50. Without a known length, no progress is reported.
                if (callback != null && length > 0)
                    callback.onProgress(7, (int) (sent * 100 / length), null);
            }
        }
        // The line break ends the part before the next boundary.
        write(LINE);
    }

    /** Ends the request and returns the response body; throws on an HTTP error status. */
    public InputStream finish() throws IOException {
        write("--" + boundary + "--" + LINE);
        out.close();
        // getResponseCode waits for the server's reply. Any status other than 200, even another
        // 2xx, throws.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
            throw new IOException("Server returned status " + status);
        return connection.getInputStream();
    }

    public void disconnect() {
        connection.disconnect();
    }

    private void write(String text) throws IOException {
        // Only part headers and boundaries go through charset; file bytes are written raw.
        out.write(text.getBytes(charset));
    }
}
