/*
 * Exports a record to an EDF file in the app's external cache and offers it to other apps through
 * the share chooser. exportEdfFile writes the file and returns a FileProvider content Uri, or null
 * when the output folder cannot be created. shareFile sends that Uri in an ACTION_SEND intent and
 * does nothing for null, so a failed folder creation ends quietly with no chooser shown.
 */
package com.dalvevan.telecardian.client.views

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.RecordFile
import com.dalvevan.telecardian.client.utils.AppUtils
import com.dalvevan.utils.DialogAsyncTask
import com.dalvevan.utils.FileUtils
import edf.EdfConverter
import java.io.File

class ShareEdfDataFileTask(private val activity: RecViewActivity, message: String, errorMessage: String) :
    DialogAsyncTask(activity, message, errorMessage) {

    override fun runInBackground(vararg params: Any): Any? {
        // Only the first parameter, a RecordFile, is exported.
        return exportEdfFile(params[0] as RecordFile)
    }

    override fun onSuccess(result: Any?) {
        shareFile(result as Uri?)
    }

    /**
     * Экспорт EDF файла
     *
     * @param params записи, экспортируется первая
     * @return ссылка на созданный файл
     */
    fun exportEdfFile(vararg params: RecordFile): Uri? {
        val record = params[0]
        // The shared_files folder has to fall under the file provider's configured paths, or
        // getUriForFile throws IllegalArgumentException.
        val outDir = File(activity.externalCacheDir, "shared_files")
        if (!outDir.exists() && !outDir.mkdirs()) {
            return null
        }
        // The record-based name is passed through toSafeFileName before it becomes the output file
        // name.
        val outFileName = FileUtils.toSafeFileName(AppUtils.buildRecordFileName(record, ".edf"))
        val outFile = File(outDir, outFileName)
        // The converter's third argument is a sample rate (0 keeps the record's own); the
        // edf_signal_scale resource (1) read here made a 1 Hz file.
        EdfConverter.convert(record, outFile.absolutePath, 0)
        // The authority must match a FileProvider declared for the app; other apps receive this
        // content Uri, never the file path.
        val uri =
            FileProvider.getUriForFile(activity, "com.dalvevan.fileprovider", outFile)
        return uri
    }

    fun shareFile(result: Uri?) {
        if (result == null)
            return
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, result)
        intent.type = "application/octet-stream"
        // The grant flags let the chosen app open the content Uri without storage permission of
        // its own; the subject is the Uri's last path segment, the file name.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val subject = result.lastPathSegment
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        Log.v(RecViewActivity.TAG, "result=$result")
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)))
    }
}
