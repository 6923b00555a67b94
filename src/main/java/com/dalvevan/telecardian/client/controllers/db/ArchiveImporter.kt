/*
 * Imports record files into the archive content provider and links each one to its doctor, patient
 * and investigation. execute runs importArchives for each uri one after another on an IO
 * coroutine, and each listed file then passes through importFile and insertRecordEntry.
 * insertRecordEntry reuses an existing investigation with the same record number. Otherwise it
 * looks up or inserts the doctor and the patient, then inserts an investigation row and a record
 * row that points to it. Every insert helper returns -1 when no row was found or created.
 */
package com.dalvevan.telecardian.client.controllers.db

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.BaseColumns
import android.text.TextUtils
import com.dalvevan.telecardian.client.controllers.RecordFile
import com.dalvevan.telecardian.client.models.PatientInfo
import com.dalvevan.telecardian.client.models.db.Archive
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs
import com.dalvevan.telecardian.client.utils.AppUtils
import com.dalvevan.telecardian.client.utils.EcgParametersUtils
import com.dalvevan.telecardian.client.utils.RecordFileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * A null progressCallback makes every start, update and completion report a no-op, and the import
 * still runs.
 */
class ArchiveImporter(private var context: Context, private var progressCallback: ProgressCallback<Int>?) {

    // Imports every record file found under the given uri, reporting progress per file.
    private fun importArchives(uri: Uri) {
        // An empty listing skips the loop, so the division below never sees a size of zero and
        // this uri reports no progress.
        val uris = AppUtils.listFileUris(context, uri)
        for (i in uris.indices) {
            // cachedOnly is false here, so unknown doctors are inserted. The returned id is
            // discarded, and a file that cannot be opened only yields -1.
            importFile(context, uris[i].toString(), false)
            // Progress is reported after each file, so 4 files report 25, 50, 75 and 100. Files
            // that fail to parse still count toward progress.
            reportProgress((i + 1) * 100 / uris.size)
        }
    }

    fun reportProgress(v: Int) {
        progressCallback?.onUpdate(v)
    }

    /**
     * Returns at once: the work is launched on a new Main-dispatcher scope and nothing tracks or
     * cancels it. Progress is computed per uri, so passing two uris drives the percentage to 100
     * twice.
     */
    fun execute(uris: Array<Uri>) {
        CoroutineScope(Dispatchers.Main).launch {
            progressCallback?.onStart()
            withContext(Dispatchers.IO) {

                for (uri in uris) {
                    importArchives(uri)
                }
                // Called inside the IO context, so onComplete runs on an IO thread, unlike
                // onStart. It is skipped if an import throws.
                progressCallback?.onComplete()
            }
        }
    }

    companion object {
        @Suppress("unused")
        private val TAG = ArchiveImporter::class.java.simpleName

        @JvmStatic
        fun insertDoctor(context: Context, patientInfo: PatientInfo, cachedOnly: Boolean): Long {
            var result: Long = -1
            val cr = context.contentResolver
            val uri: Uri? = Archive.Doctors.CONTENT_URI
            if (!TextUtils.isEmpty(patientInfo.doctor)) {
                val selection = "doctor_name=?"
                val args = arrayOf(patientInfo.doctor)
                val cursor: Cursor?
                cursor = cr.query(uri!!, arrayOf<String>(BaseColumns._ID), selection, args, null)
                if (cursor != null && cursor.moveToFirst()) {
                    // If several doctors share the name, the first row the provider returns wins.
                    result = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
                } else if (!cachedOnly && patientInfo.doctor != "") {
                    val cv = ContentValues()
                    cv.put("organization", patientInfo.organization)
                    cv.put("doctor_name", patientInfo.doctor)
                    cv.put("address", patientInfo.organisationAddress)
                    cv.put("telephone", patientInfo.organisationPhone)
                    cv.put("email", patientInfo.organisationEmail)
                    // parseId reads the numeric id from the end of the returned uri. A null insert
                    // result throws here.
                    result = ContentUris.parseId(cr.insert(uri, cv)!!)
                }
                cursor?.close()
            }
            return result
        }

        @JvmStatic
        fun insertPatient(context: Context, patientInfo: PatientInfo, doctorId: Long): Long {

            var result: Long = -1
            if (TextUtils.isEmpty(patientInfo.name)) return result
            val cr = context.contentResolver
            val uri: Uri? = Archive.Patients.CONTENT_URI
            val birthdate = ArchiveProvider.formatDate(patientInfo.birthdate)
            val selection = "name=?"
            val args = arrayOf(patientInfo.name)
            val cursor: Cursor?
            cursor = cr.query(uri!!, arrayOf<String>(BaseColumns._ID), selection, args, null)
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
            } else {
                val cv = ContentValues()
                if (doctorId != -1L) cv.put("doctor_id", doctorId)
                cv.put("name", patientInfo.name)
                cv.put("gender", patientInfo.gender)
                cv.put("birth_date", birthdate)
                // A height or weight of zero or less leaves that column out of the insert.
                if (patientInfo.height > 0) cv.put(
                    "height",
                    patientInfo.height
                )
                if (patientInfo.weight > 0) cv.put(
                    "weight",
                    patientInfo.weight
                )
                cv.put("id_code", patientInfo.idCode)
                cv.put("note", patientInfo.note)
                cv.put("address", patientInfo.address)
                cv.put("telephone", patientInfo.phone)
                cv.put("extra", patientInfo.extra)
                cv.put("email", patientInfo.email)
                result = ContentUris.parseId(cr.insert(uri, cv)!!)
            }
            cursor?.close()
            return result
        }

        @JvmStatic
        fun insertRecord(context: Context, recordFile: RecordFile, cachedOnly: Boolean): Long {
            // Same as importFile for a file that is already open, with the new flag set to 0. The
            // file is closed before this returns.
            return insertRecordEntry(context, recordFile, cachedOnly, 0)
        }

        // Returns the id of an existing investigation with the same record number,
        // otherwise inserts the investigation and its record and returns the record id.
        private fun insertRecordEntry(context: Context, recordFile: RecordFile, cachedOnly: Boolean, newValue: Int): Long {
            var result: Long = -1
            val cr = context.contentResolver
            val fileName = recordFile.fileName
            var uri: Uri
            var selection: String
            var args: Array<String>
            var cursor: Cursor?
            uri = Archive.Invs.CONTENT_URI
            selection = "rec_no=?"
            // The record number is compared as text against rec_no in the investigations table.
            args = arrayOf(recordFile.additionalInfo.recordId.toString())
            cursor = cr.query(uri, arrayOf<String>(BaseColumns._ID), selection, args, null)
            try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
            } else {
                val doctorId = insertDoctor(context, recordFile.patientInfo, cachedOnly)
                val patientId = insertPatient(context, recordFile.patientInfo, doctorId)
                uri = Archive.Invs.CONTENT_URI
                var cv = ContentValues()
                if (doctorId != -1L) cv.put("doctor_id", doctorId)
                // patient_id is always written, so a file with an empty patient name stores -1
                // here. doctor_id, by contrast, is omitted when it is -1.
                cv.put("patient_id", patientId)
                val invUri = cr.insert(uri, cv)
                val invId = ContentUris.parseId(invUri!!)
                uri = Archive.Records.CONTENT_URI
                cv = ContentValues()
                cv.put("inv_id", invId)
                cv.put("file_name", fileName)
                cv.put("registration", ArchiveProvider.formatDate(recordFile.timestamp))
                // Duration is the sample count divided by the rate, rounded up. For example, 1000
                // samples at 250 gives 4, and 1001 samples gives 5. A zero rate leaves duration
                // unset instead of dividing by zero.
                if (recordFile.sampleRate != 0) {
                    cv.put(
                        "duration",
                        Math.ceil((recordFile.sampleTotal.toDouble() / recordFile.sampleRate.toDouble())).toInt()
                    )
                }
                cv.put("rec_size", recordFile.dataLength)
                cv.put("recorder_model", recordFile.additionalInfo.recorderModel)
                cv.put("recorder_no", recordFile.additionalInfo.recorderSerialNo)
                cv.put("rec_no", recordFile.additionalInfo.recordId)
                cv.put("cable_code", recordFile.gain)
                cv.put("new", newValue)
                cv.put("start_code", recordFile.additionalInfo.startCode)
                val insert = cr.insert(uri, cv)
                result = ContentUris.parseId(insert!!)
                // Runs only for a newly inserted record, keyed by the new record id. On a lookup
                // hit nothing is saved.
                EcgParametersUtils.saveIfMissing(context, result, recordFile)
            }
            } finally {
                // The record file is closed on both the hit and insert paths, and also when an
                // insert throws. Callers must not use it afterwards.
                recordFile.close()
            }
            cursor?.close()
            return result
        }

        @JvmStatic
        @JvmOverloads
        fun importFile(context: Context, fileName: String?, cachedOnly: Boolean, newValue: Int = 0): Long {

            val recordFile: RecordFile
            try {
                recordFile = RecordFileUtils.openRecordFile(context, fileName)
            } catch (e: IOException) {
                e.printStackTrace()
                return -1
            } catch (e: BioSignalExContainerStructs.FileCorruptedException) {
                e.printStackTrace()
                return -1
            }
            return insertRecordEntry(context, recordFile, cachedOnly, newValue)
        }
    }
}
