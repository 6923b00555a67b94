/*
 * Exports a record through BseToHl7Converter to an XML file in the app's external cache and offers
 * it to other apps through the share chooser. exportHl7File returns a FileProvider content Uri for
 * the written file, or null when the output folder cannot be created. shareFile puts that Uri in
 * an ACTION_SEND intent with read and write grants and opens a chooser, returning early on null.
 */
package com.dalvevan.telecardian.client.views

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.BseToHl7Converter
import com.dalvevan.telecardian.client.controllers.RecordFile
import com.dalvevan.telecardian.client.utils.AppUtils
import com.dalvevan.utils.DialogAsyncTask
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

class ShareHl7aEcgDataFileTask(private val activity: RecViewActivity, message: String, errorMessage: String) :
    DialogAsyncTask(activity, message, errorMessage) {

    override fun runInBackground(vararg params: Any): Any? {
        // Only the first parameter, a RecordFile, is exported.
        return exportHl7File(params[0] as RecordFile)
    }

    override fun onSuccess(result: Any?) {
        shareFile(result as Uri?)
    }

    /**
     * Экспорт HL7 файла
     *
     * @param params записи, экспортируется первая
     * @return ссылка на созданный файл
     */
    @Throws(FileNotFoundException::class)
    fun exportHl7File(vararg params: RecordFile): Uri? {
        val file = params[0]
        val outDir = File(activity.externalCacheDir, "shared_files")
        if (!outDir.exists() && !outDir.mkdirs()) {
            return null
        }
        // выбираем имя выходного файла
        val outFileName = AppUtils.buildRecordFileName(file, ".xml")
        val outFile = File(outDir, outFileName)
        // FileOutputStream creates the file or overwrites an earlier export with the same name; if
        // the file cannot be opened it throws FileNotFoundException, as declared above.
        BseToHl7Converter.convert(file, FileOutputStream(outFile))
        // The authority must match a FileProvider declared for the app, and shared_files must fall
        // under its configured paths, or this throws.
        return FileProvider.getUriForFile(activity, "com.dalvevan.fileprovider", outFile)
    }

    fun shareFile(result: Uri?) {
        if (result == null)
            return
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, result)
        intent.type = "application/octet-stream"
        // The grant flags let the receiving app open the content Uri; the subject is the Uri's
        // last path segment, the file name.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val subject = result.lastPathSegment
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        Log.v(RecViewActivity.TAG, "result=$result")
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)))
    }
}
