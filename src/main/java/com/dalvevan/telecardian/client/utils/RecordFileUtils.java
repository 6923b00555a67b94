/*
 * Maps record names to files and opens them. Names starting with "sample_rec" are bundled raw
 * resources: resolvePath copies each one once into the external cache directory, using
 * copyStreamToFile for the byte copy. openRecordFile then picks a reader from the extension of the
 * resolved path. importSampleRecords hands the sample names to the archive importer.
 */
package com.dalvevan.telecardian.client.utils;

import android.content.Context;

import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter;
import com.dalvevan.telecardian.client.controllers.scpFile.ScpRecordFile;
import com.dalvevan.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class RecordFileUtils {

    public static void importSampleRecords(Context ctx) {
        // Imports the base sample and then sample_rec_0 through sample_rec_3, five names in all.
        ArchiveImporter.importFile(ctx, "sample_rec", true);
        for (int i = 0; i < 4; i++)
            ArchiveImporter.importFile(ctx, String.format(Locale.ROOT, "%s_%d", "sample_rec", i), true);
    }

    /**
     * Both streams are closed in finally blocks, the input one included, so a caller cannot reuse
     * inStream afterwards. The loop ends on the first read that returns 0 or -1.
     */
    public static void copyStreamToFile(InputStream inStream, File outputFile) throws IOException {
        try {
            OutputStream outStream = new FileOutputStream(outputFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    public static String resolvePath(Context context, String path) {
        if (isSampleName(path)) {
            File tmp = new File(context.getExternalCacheDir(), path);
            // The copy is made only when the cached file is missing, so later calls reuse it. If
            // the copy fails, the error is only printed and the cache path is still returned.
            if (!tmp.exists()) {
                int id = context.getResources().getIdentifier(path, "raw", context.getPackageName());
                InputStream raw_file = context.getResources().openRawResource(id);
                try {
                    copyStreamToFile(raw_file, tmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            path = tmp.getAbsolutePath();
        }
        return path;
    }

    public static boolean isSampleName(String path) {
        return path != null && path.startsWith("sample_rec");
    }

    public static RecordFile openRecordFile(Context context, String destPath) {
        String fullPath = RecordFileUtils.resolvePath(context, destPath);
        String ext = FileUtils.getFileExtension(fullPath);
        RecordFile newFile;
        // Only ".scp", dot included and in any letter case, selects the SCP reader; every other
        // extension goes to BseRecordFile.
        if (ext.equalsIgnoreCase(".scp")) {
            newFile = new ScpRecordFile(fullPath, 0);
        } else {
            newFile = new BseRecordFile(context, fullPath, 1);
        }
        return newFile;
    }
}
