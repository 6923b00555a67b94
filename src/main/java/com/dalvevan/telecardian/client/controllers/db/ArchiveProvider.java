/*
 * Serves an SQLite archive of doctors, patients, invs, records and their analysis results to other
 * components through Android's content-provider interface. Each of insert, query, update and
 * delete matches the URI with uriMatcher and hands it to a per-table method. That method builds
 * SQL with SQLiteQueryBuilder or with where strings, stamps created and modified times in
 * milliseconds, and calls notifyChange on the URI plus any other URIs whose joined views change. A
 * single-row defaults table names the current doctor and patient and feeds new records and invs.
 * DatabaseHelper creates the schema and migrates older versions step by step. onCreate must run
 * before any other method so that databaseHelper is set.
 */
package com.dalvevan.telecardian.client.controllers.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvevan.telecardian.client.controllers.cardiolyse.CardiolyseApi;
import com.dalvevan.telecardian.client.models.EcgParameters;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.EcgParametersUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The matcher, projection maps and date format are built in static initializers and shared by
 * every instance; the only per-instance state is databaseHelper.
 */
public class ArchiveProvider extends ContentProvider {

    /**
     * SQLiteOpenHelper opens or creates this file on first use.
     */
    private static final String DATABASE_NAME = "Archive.db";
    /**
     * Raising this number makes SQLiteOpenHelper call DatabaseHelper.onUpgrade with the file's old
     * version, so every bump needs a matching migration step there.
     */
    private static final int DATABASE_VERSION = 21;

    /**
     * Projection maps translate the column names callers ask for into SQL expressions. They
     * qualify names such as _id, created and modified that exist in more than one joined table.
     * Once a map is set, SQLiteQueryBuilder rejects requested columns it does not contain, and a
     * null projection selects every mapped value.
     */
    private static final HashMap doctorProjectionMap;
    private static final HashMap patientProjectionMap;
    private static final HashMap invProjectionMap;
    private static final HashMap recordProjectionMap;
    private static final HashMap ecgParametersProjectionMap;
    private static final HashMap ecgParametersFullProjectionMap;
    private static final HashMap invRecordProjectionMap;
    private static final HashMap cardiolyseProjectionMap;

    /**
     * Maps URIs under the provider's authority to the int codes below. The codes are used only as
     * switch keys and must stay distinct. The code named DEFAULT_DISTRICT_ID is the one registered
     * for defaults/doctor.
     */
    private static final UriMatcher uriMatcher;
    private static final int DEFAULTS_ID = 1;
    private static final int DEFAULT_DISTRICT_ID = 2;
    private static final int DEFAULT_PATIENT_ID = 3;
    private static final int DOCTORS_ID = 4;
    private static final int DOCTOR_ID = 5;
    private static final int PATIENTS_ID = 6;
    private static final int PATIENT_ID = 7;
    private static final int INVS_ID = 8;
    private static final int INV_ID = 9;
    private static final int RECORDS_ID = 10;
    private static final int RECORD_ID = 11;
    private static final int RECORD_DRIVE_ID = 12;
    private static final int DEVICE_INFO_ID = 13;
    private static final int CARDIOLYSE_ID = 14;
    private static final int CARDIOLYSE_ITEM_ID = 15;
    private static final int ECG_PARAMETERS_ID = 16;
    private static final int ECG_PARAMETERS_ITEM_ID = 17;


    /**
     * Reads text in the layout that formatDate writes, interpreted as GMT. Any failure, including
     * null input or text in another layout, returns the current time instead of throwing, so a bad
     * value reads as the present moment.
     */
    public static Date parseDate(String s) {
        try {
            return dateFormat.parse(s);
        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * Writes a GMT timestamp with milliseconds and a numeric zone; for example new Date(0) becomes
     * 1970-01-01 00:00:00.000+0000. Null or a formatting failure gives an empty string, which
     * parseDate would turn back into the current time.
     */
    public static String formatDate(Date date) {
        try {
            return date == null ? "" : dateFormat.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only collection URIs accept inserts, and each handler returns the new row's item URI. An
     * item URI or any other URI throws IllegalArgumentException. insertRecord can also return null
     * when it has to open an inv and cannot.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        switch (uriMatcher.match(uri)) {
            case INVS_ID:
                return insertInv(uri, initialValues);
            case PATIENTS_ID:
                return insertPatient(uri, initialValues);
            case DOCTORS_ID:
                return insertDoctor(uri, initialValues);
            case RECORDS_ID:
                return insertRecord(uri, initialValues);
            case CARDIOLYSE_ID:
                return insertCardiolyse(uri, initialValues);
            case ECG_PARAMETERS_ID:
                return insertEcgParameters(uri, initialValues);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

    }

    /**
     * Collection and item URIs share one handler per table. A drive_files URI goes to deleteInvs
     * rather than deleteRecords, so deleting by drive id also removes the invs holding those
     * records. The defaults and connected_recorder URIs have no case here and throw.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        switch (uriMatcher.match(uri)) {
            case INVS_ID:
            case INV_ID:
            case RECORD_DRIVE_ID:
                return deleteInvs(uri, where, whereArgs);
            case RECORDS_ID:
            case RECORD_ID:
                return deleteRecords(uri, where, whereArgs);
            case PATIENTS_ID:
            case PATIENT_ID:
                return deletePatients(uri, where, whereArgs);
            case DOCTORS_ID:
            case DOCTOR_ID:
                return deleteDoctors(uri, where, whereArgs);
            case CARDIOLYSE_ID:
            case CARDIOLYSE_ITEM_ID:
                return deleteCardiolyse(uri, where, whereArgs);
            case ECG_PARAMETERS_ID:
            case ECG_PARAMETERS_ITEM_ID:
                return deleteEcgParameters(uri, where, whereArgs);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Returns dir types for collections and item types for single rows. defaults/doctor reports a
     * doctor item, and drive_files reports a record item. defaults, defaults/patient and
     * connected_recorder have no case here and throw.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case DEFAULT_DISTRICT_ID:
                return "vnd.android.cursor.item/vnd.com.dalvevan.archive.doctor";
            case INVS_ID:
                return "vnd.android.cursor.dir/vnd.com.dalvevan.archive.inv";
            case INV_ID:
                return "vnd.android.cursor.item/vnd.com.dalvevan.archive.inv";
            case RECORDS_ID:
                return "vnd.android.cursor.dir/vnd.com.dalvevan.archive.record";
            case RECORD_DRIVE_ID:
            case RECORD_ID:
                return "vnd.android.cursor.item/vnd.com.dalvevan.archive.record";
            case DOCTORS_ID:
                return "vnd.android.cursor.dir/vnd.com.dalvevan.archive.doctor";
            case DOCTOR_ID:
                return "vnd.android.cursor.item/vnd.com.dalvevan.archive.doctor";
            case PATIENTS_ID:
                return "vnd.android.cursor.dir/vnd.com.dalvevan.archive.patient";
            case PATIENT_ID:
                return "vnd.android.cursor.item/vnd.com.dalvevan.archive.patient";
            case CARDIOLYSE_ID:
                return "vnd.android.cursor.dir/vnd.com.dalvevan.archive.cardiolyse";
            case CARDIOLYSE_ITEM_ID:
                return "vnd.android.cursor.item/vnd.com.dalvevan.archive.cardiolyse";
            case ECG_PARAMETERS_ID:
                return "vnd.android.cursor.dir/vnd.com.dalvevan.archive.ecg_parameters";
            case ECG_PARAMETERS_ITEM_ID:
                return "vnd.android.cursor.item/vnd.com.dalvevan.archive.ecg_parameters";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Only builds the helper. SQLiteOpenHelper opens the file, running DatabaseHelper.onCreate or
     * onUpgrade when needed, on the first getReadableDatabase or getWritableDatabase call made by
     * a handler.
     */
    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * connected_recorder is answered from shared preferences rather than the database; every other
     * readable URI goes to a table query.
     */
    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case DEFAULTS_ID:
                return queryDefaults(uri, projection, selection, selectionArgs, sortOrder);
            case DEFAULT_DISTRICT_ID:
                return queryDefaultDoctor(uri, projection, selection, selectionArgs, sortOrder);
            case DEFAULT_PATIENT_ID:
                return queryDefaultPatient(uri, projection, selection, selectionArgs, sortOrder);
            case INVS_ID:
            case INV_ID:
                return queryInvs(uri, projection, selection, selectionArgs, sortOrder);
            case PATIENTS_ID:
            case PATIENT_ID:
                return queryPatients(uri, projection, selection, selectionArgs, sortOrder);
            case RECORDS_ID:
            case RECORD_ID:
            case RECORD_DRIVE_ID:
                return queryRecords( uri, projection, selection, selectionArgs, sortOrder);
            case DOCTORS_ID:
            case DOCTOR_ID:
                return queryDoctors(uri, projection, selection, selectionArgs, sortOrder);
            case DEVICE_INFO_ID:
                return queryDeviceInfo(uri, projection, selection, selectionArgs, sortOrder);
            case CARDIOLYSE_ID:
            case CARDIOLYSE_ITEM_ID:
                return queryCardiolyse(uri, projection, selection, selectionArgs, sortOrder);
            case ECG_PARAMETERS_ID:
            case ECG_PARAMETERS_ITEM_ID:
                return queryEcgParameters(uri, projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Reads the defaults table with no projection map, so any of its columns may be requested. The
     * limit of 1 caps the cursor at one row.
     */
    public Cursor queryDefaults(Uri uri,
                             String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uriMatcher.match(uri) != DEFAULTS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String table = "defaults";
        String limit = "1";
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
        Context context = getContext();
        // getContext can return null before the provider is attached, in which case no
        // notification URI is registered. The same guard appears in every handler. With the URI
        // registered, the cursor is told to reload when a write calls notifyChange on it.
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Returns the doctor whose _id equals defaults.doctor_id. Because of the inner join, the
     * cursor is empty while that id is -1, as set at database creation, or names a doctor that has
     * been deleted. doctorProjectionMap makes _id, created and modified come from doctors rather
     * than defaults.
     */
    public Cursor queryDefaultDoctor(Uri uri,
                             String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uriMatcher.match(uri) != DEFAULT_DISTRICT_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String table = "defaults INNER JOIN doctors ON doctor_id = doctors._id";
        String limit = "1";
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        qb.setProjectionMap(doctorProjectionMap);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
        Context context = getContext();
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Same shape as queryDefaultDoctor, for the patient in defaults.patient_id. An empty cursor
     * means there is no matching default patient.
     */
    public Cursor queryDefaultPatient(Uri uri,
                             String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uriMatcher.match(uri) != DEFAULT_PATIENT_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String table = "defaults INNER JOIN patients ON patient_id = patients._id";
        String limit = "1";
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        qb.setProjectionMap(patientProjectionMap);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
        Context context = getContext();
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }


    /**
     * invs, defaults/patient and connected_recorder have no update case and throw. defaults/doctor
     * changes the doctor row that defaults points to, not the defaults row itself.
     */
    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String where, String[] whereArgs) {
        switch (uriMatcher.match(uri)) {
            case DEFAULTS_ID:
                return updateDefaults(uri, values, where, whereArgs);
            case DEFAULT_DISTRICT_ID:
                return updateDefaultDoctor(uri, values, where, whereArgs);
            case RECORDS_ID:
            case RECORD_ID:
            case RECORD_DRIVE_ID:
                return updateRecords(uri, values, where, whereArgs);
            case DOCTORS_ID:
            case DOCTOR_ID:
                return updateDoctors(uri, values, where, whereArgs);
            case PATIENTS_ID:
            case PATIENT_ID:
                return updatePatients(uri, values, where, whereArgs);
            case CARDIOLYSE_ID:
            case CARDIOLYSE_ITEM_ID:
                return updateCardiolyse(uri, values, where, whereArgs);
            case ECG_PARAMETERS_ID:
            case ECG_PARAMETERS_ITEM_ID:
                return updateEcgParameters(uri, values, where, whereArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Set in onCreate and used by every handler to reach the database.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Shared by parseDate and formatDate. It is pinned to Locale.ROOT and GMT so the text does not
     * depend on device settings.
     */
    private static final DateFormat dateFormat;

    static {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Lists patients with a computed record_count column; patients/<n> narrows the result to one
     * patient. An optional limit query parameter, for example patients?limit=20, caps the rows,
     * and without it no limit applies.
     */
    public Cursor queryPatients(Uri uri, String[] projection,
            String selectionClause, String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case PATIENTS_ID:
                // The setTables calls in this switch are replaced by the join set below. The
                // switch decides whether an id filter is added and rejects other URIs.
                qb.setTables("patients");
                break;
            case PATIENT_ID:
                qb.setTables("patients");
                // patients/# matches digits only, so the segment is concatenated as a number. In
                // the join, _id resolves to patients._id because the subquery exposes only p_id
                // and record_count.
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy;
        // Default order is by name, ascending.
        if (TextUtils.isEmpty(sort)) {
            orderBy = "name";
        } else {
            orderBy = sort;
        }
        // patients joined with the number of their records that are not marked deleted
        qb.setTables("patients LEFT JOIN (SELECT patients._id AS p_id , COUNT(records._id) AS record_count " +
                "FROM invs INNER JOIN records ON invs._id = records.inv_id " +
                "LEFT JOIN patients ON invs.patient_id = patients._id " +
                "WHERE records.deleted IS NOT 1  GROUP BY patients._id) AS c ON patients._id = c.p_id");
        // record_count is mapped so callers can request it. Example: a patient whose invs hold
        // four records, one with deleted = 1, gets 3. A patient with no records gets NULL from the
        // LEFT JOIN, not 0. The IS NOT 1 test also counts records whose deleted is NULL.
        qb.setProjectionMap(patientProjectionMap);
        String limit = uri.getQueryParameter("limit");
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selectionClause, selectionArgs, null, null, orderBy, 
                    limit);
        Context context = getContext();
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }


    /**
     * Puts modified into the passed values object itself unless it is already there. Invs and the
     * default-patient URI are notified because queryInvs and queryDefaultPatient join patients.
     */
    public int updatePatients(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Long now = System.currentTimeMillis();
        if (values.containsKey("modified") == false) {
            values.put("modified", now);
        }
        switch (uriMatcher.match(uri)) {
            case PATIENTS_ID:
                count = db.update("patients", values, where, whereArgs);
                break;
            case PATIENT_ID:
                // The id test is joined with AND in front of the caller's where, and whereArgs
                // bind only the placeholders in that where.
                String patientId = uri.getPathSegments().get(1);
                count = db.update("patients", values, "_id" +
                        " = " + patientId +
                        (where != null? (" AND " + where) : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
            context.getContentResolver().notifyChange(Archive.Invs.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Archive.Defaults.CONTENT_PATIENT_URI, null);
        }
        return count;
    }


    /**
     * Works on a copy of initialValues, filling status 0 and created and modified with the current
     * milliseconds when they are absent. The null-column hack name lets an empty value set still
     * insert a row. SQLiteDatabase.insert returns -1 on failure, which ends in SQLException;
     * otherwise patients/<rowId> is notified and returned.
     */
    public Uri insertPatient(Uri uri, ContentValues initialValues) {
        if (uriMatcher.match(uri) != PATIENTS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        if (values.containsKey("status") == false) {
            values.put("status", 0);
        }
        Long now = System.currentTimeMillis();
        if (values.containsKey("created") == false) {
            values.put("created", now);
        }
        if (values.containsKey("modified") == false) {
            values.put("modified", now);
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table = "patients";
        String nullColumnHack = "name";
        long rowId;
        rowId = db.insert(table, nullColumnHack, values);
        if (rowId > 0) {
            Uri patientUri = ContentUris.withAppendedId(
                    Archive.Patients.CONTENT_ID_URI_BASE, rowId);
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(patientUri, null);
            }
            return patientUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletes one or more patients. For a single patient its records are marked
     * deleted, their cardiolyse results and ECG parameters are removed, and its
     * invs are deleted as well.
     *
     * @param uri The patients URI, or a single patient URI.
     * @param where An SQL string specifying which patients to delete.
     * @param whereArgs Arguments to bind any parameters in the where clause.
     * @return The number of deleted patients.
     */
    public int deletePatients(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        String patientWhere;
        switch (uriMatcher.match(uri)) {
            // A plain patients URI deletes patient rows and nothing else. Their invs, records and
            // results stay in place.
            case PATIENTS_ID: {
                count = db.delete("patients", where, whereArgs);
                break;
            }
            case PATIENT_ID:
                String patientId = uri.getPathSegments().get(1);
                // patientWhere is embedded in every statement below, so whereArgs is passed to
                // each one. A caller's where must therefore name columns that resolve both in the
                // records-invs-patients join and in patients alone.
                patientWhere = "patients._id = " + patientId;
                if (where != null) {
                    patientWhere = patientWhere + " AND " + where;
                }
                String recordWhere =
                        "records._id" +
                        " IN (SELECT records._id FROM " +
                                "(records INNER JOIN invs ON inv_id = invs._id) " +
                                "INNER JOIN patients ON invs.patient_id = patients._id WHERE " +
                        patientWhere + ")";
                Long now = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("modified", now);
                values.put("deleted", 1);
                // Records are kept, with deleted = 1 and a fresh modified time, rather than
                // removed. The invs listing and record_count in queryPatients then skip them.
                db.update("records", values, recordWhere, whereArgs);
                // The cardiolyse, ecg_parameters and invs statements all find their rows by
                // joining through invs and patients. They must therefore run before the invs and
                // the patient are deleted; moving the patient delete earlier would leave the
                // subqueries matching nothing.
                db.delete("cardiolyse", "cardiolyse.record_id" +
                        " IN (SELECT records._id FROM (records INNER JOIN invs ON inv_id = invs._id) " +
                        "INNER JOIN patients ON invs.patient_id = patients._id WHERE " +
                        patientWhere + ")", whereArgs);
                db.delete("ecg_parameters", "ecg_parameters.record_id" +
                        " IN (SELECT records._id FROM (records INNER JOIN invs ON inv_id = invs._id) " +
                        "INNER JOIN patients ON invs.patient_id = patients._id WHERE " +
                        patientWhere + ")", whereArgs);
                db.delete("invs",
                        "invs._id IN (SELECT invs._id FROM invs " +
                                "INNER JOIN patients ON invs.patient_id = patients._id WHERE " +
                                patientWhere + ")",
                        whereArgs);
                // count reports deleted patients only, 0 or 1 for a single id, not the dependent
                // rows.
                count = db.delete("patients", patientWhere, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
            context.getContentResolver().notifyChange(Archive.Invs.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Archive.Records.CONTENT_URI, null);
        }
        return count;
    }

    /**
     * Reads records with no projection map, so any records column can be requested. A limit query
     * parameter caps the rows as in queryPatients.
     */
    public Cursor queryRecords(Uri uri, String[] projection, String selectionClause,
                               String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case RECORDS_ID:
                qb.setTables("records");
                break;
            case RECORD_ID:
                qb.setTables("records");
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            case RECORD_DRIVE_ID:
                qb.setTables("records");
                qb.appendWhere("drive_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy;
        if (TextUtils.isEmpty(sort)) {
            // registration is a TEXT column, so this default newest-first order compares strings.
            orderBy = "registration DESC";
        } else {
            orderBy = sort;
        }
        String limit = uri.getQueryParameter("limit");

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selectionClause, selectionArgs, null,
                null, orderBy, limit);
        Context context = getContext();
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }


    /**
     * Fills created, modified and status the same way as the other inserts. When no inv_id is
     * supplied, a new inv is opened for the doctor and patient in the defaults row, and its id is
     * written into the record before the insert.
     */
    public Uri insertRecord(Uri uri, ContentValues initialValues) {
        if (uriMatcher.match(uri) != RECORDS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        Long now = System.currentTimeMillis();
        if (!values.containsKey("created")) {
            values.put("created", now);
        }
        if (!values.containsKey("modified")) {
            values.put("modified", now);
        }
        if (values.containsKey("status") == false) {
            values.put("status", 0);
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        if (!values.containsKey("inv_id")) {
            // no inv given: open a new one for the default doctor and patient
            String[] defaultsProjection = new String[] {
                    "_id", "patient_id", "doctor_id"};

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("defaults");
            SQLiteDatabase readDb = databaseHelper.getReadableDatabase();
            Cursor defaultsCursor = qb.query(readDb, defaultsProjection, null, null,
                    null, null, null, "1");
            // If the defaults row cannot be read, the method returns null instead of throwing. The
            // same happens when the inv insert fails, so callers must check for null.
            if (defaultsCursor == null || !defaultsCursor.moveToFirst()) {
                return null;
            }
            ContentValues invValues = new ContentValues();
            // The defaults ids are copied as strings. While defaults still holds -1 from database
            // creation, the new inv points at no existing doctor or patient.
            invValues.put("doctor_id", defaultsCursor.getString(
                    defaultsCursor.getColumnIndex("doctor_id")));
            invValues.put("patient_id", defaultsCursor.getString(
                    defaultsCursor.getColumnIndex("patient_id")));
            // inv_open_date is a TEXT column, so SQLite stores this millisecond count as its
            // decimal text.
            invValues.put("inv_open_date", now);
            invValues.put("created", now);
            invValues.put("modified", now);
            invValues.put("status", 0);
            long invId = db.insert("invs", "doctor_id", invValues);
            if (invId <= 0) {
                return null;
            }
            values.put("inv_id", invId);
        }

        String table = "records";
        String nullColumnHack = "inv_id";
        long rowId;
        // The null-column hack is never used here, because values always holds created, modified,
        // status and inv_id by this point.
        rowId = db.insert(table, nullColumnHack, values);
        if (rowId > 0) {
            Uri recordUri = ContentUris.withAppendedId(
                    Archive.Records.CONTENT_ID_URI_BASE, rowId);
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(recordUri, null);
            }
            return recordUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Reads doctors directly, ordered by doctor_name unless a sort is given. Unlike records and
     * patients, there is no limit parameter here.
     */
    public Cursor queryDoctors(Uri uri, String[] projection,
                             String selectionClause, String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case DOCTORS_ID:
                qb.setTables("doctors");
                break;
            case DOCTOR_ID:
                qb.setTables("doctors");
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy;
        if (TextUtils.isEmpty(sort)) {
            orderBy = "doctor_name";
        } else {
            orderBy = sort;
        }
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selectionClause, selectionArgs, null,
                null, orderBy);
        Context context = getContext();
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }


    /**
     * Same pattern as updatePatients, applied to doctors. The defaults-doctor URI is notified
     * because queryDefaultDoctor joins doctors.
     */
    public int updateDoctors(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Long now = System.currentTimeMillis();
        if (values.containsKey("modified") == false) {
            values.put("modified", now);
        }
        switch (uriMatcher.match(uri)) {
            case DOCTORS_ID:
                count = db.update("doctors", values, where, whereArgs);
                break;
            case DOCTOR_ID:
                String doctorId = uri.getPathSegments().get(1);
                count = db.update("doctors", values, "_id" +
                        " = " + doctorId +
                        (where != null? (" AND " + where) : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
            context.getContentResolver().notifyChange(Archive.Invs.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Archive.Defaults.CONTENT_DOCTOR_URI, null);
        }
        return count;
    }


    /**
     * Fills organization with an empty string when absent, as well as status and the timestamps.
     * organization also serves as the null-column hack.
     */
    public Uri insertDoctor(Uri uri, ContentValues initialValues) {
        if (uriMatcher.match(uri) != DOCTORS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        Long now = System.currentTimeMillis();
        if (values.containsKey("created") == false) {
            values.put("created", now);
        }
        if (values.containsKey("modified") == false) {
            values.put("modified", now);
        }
        if (values.containsKey("organization") == false) {
            values.put("organization", "");
        }
        if (values.containsKey("status") == false) {
            values.put("status", 0);
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long rowId = db.insert("doctors", "organization", values);
        if (rowId > 0) {
            Uri doctorUri = ContentUris.withAppendedId(
                    Archive.Doctors.CONTENT_ID_URI_BASE, rowId);
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(doctorUri, null);
            }
            // make the new doctor the default one if no valid default doctor exists
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("defaults INNER JOIN doctors ON defaults.doctor_id = doctors._id");
            String[] defaultProjection = new String[] {"defaults.doctor_id"};
            Cursor cursor = qb.query(db, defaultProjection, null, null, null, null, null);
            // Example: on a fresh database defaults.doctor_id is -1, so the join finds nothing and
            // the first doctor, say row 1, becomes the default. A second doctor finds doctor 1 and
            // leaves the default alone. Once the default doctor is deleted, the next inserted
            // doctor takes over.
            if (cursor == null || !cursor.moveToFirst()) {
                // values is the local copy made above, so clearing it does not touch the caller's
                // object. The update has no where clause, so it sets doctor_id on every defaults
                // row.
                values.clear();
                values.put("doctor_id", rowId);
                db.update("defaults", values, null, null);
                if (context != null) {
                    context.getContentResolver().notifyChange(Archive.Defaults.CONTENT_URI, null);
                }
            }
            return doctorUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Removes doctor rows only. Invs, patients and the defaults row keep their doctor ids, and
     * queryDefaultDoctor returns no row once the default doctor is gone.
     */
    public int deleteDoctors(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case DOCTORS_ID:
            {
                count = db.delete("doctors", where, whereArgs);
                break;
            }
            case DOCTOR_ID:
                String doctorId = uri.getPathSegments().get(1);
                count = db.delete("doctors", "_id = " + doctorId +
                        (where != null ? " AND " + where : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Reached through insert with the invs URI. It fills status and the timestamps and uses
     * patient_id as the null-column hack. insertRecord builds its own invs rather than calling
     * this.
     */
    private Uri insertInv(Uri uri, ContentValues initialValues) {
        if (uriMatcher.match(uri) != INVS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        Long now = System.currentTimeMillis();
        if (values.containsKey("created") == false) {
            values.put("created", now);
        }
        if (values.containsKey("modified") == false) {
            values.put("modified", now);
        }
        if (values.containsKey("status") == false) {
            values.put("status", 0);
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table = "invs";
        String nullColumnHack = "patient_id";
        long rowId;
        rowId = db.insert(table, nullColumnHack, values);
        if (rowId > 0) {
            Uri invUri = ContentUris.withAppendedId(
                    Archive.Invs.CONTENT_ID_URI_BASE, rowId);
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(invUri, null);
            }
            return invUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Fills the same defaults as the other inserts. Both the new item and the cardiolyse
     * collection are notified so that open result lists reload.
     */
    public Uri insertCardiolyse(Uri uri, ContentValues initialValues) {
        if (uriMatcher.match(uri) != CARDIOLYSE_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        if (values.containsKey("status") == false) {
            values.put("status", 0);
        }
        Long now = System.currentTimeMillis();
        if (values.containsKey("created") == false) {
            values.put("created", now);
        }
        if (values.containsKey("modified") == false) {
            values.put("modified", now);
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table = "cardiolyse";
        String nullColumnHack = "result_json";
        long rowId;
        rowId = db.insert(table, nullColumnHack, values);
        if (rowId > 0) {
            Uri cardiolyseUri = ContentUris.withAppendedId(
                    Archive.Cardiolyse.CONTENT_ID_URI_BASE, rowId);
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(cardiolyseUri, null);
                context.getContentResolver().notifyChange(Archive.Cardiolyse.CONTENT_URI, null);
            }
            return cardiolyseUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }


    /**
     * status is always filled before the insert, so the status null-column hack never comes into
     * play. The invs URI is notified along with the ecg_parameters URIs.
     */
    public Uri insertEcgParameters(Uri uri, ContentValues initialValues) {
        if (uriMatcher.match(uri) != ECG_PARAMETERS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        if (!values.containsKey("status")) {
            values.put("status", 0);
        }
        Long now = System.currentTimeMillis();
        if (!values.containsKey("created")) {
            values.put("created", now);
        }
        if (!values.containsKey("modified")) {
            values.put("modified", now);
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String table = "ecg_parameters";
        String nullColumnHack = "status";
        long rowId;
        rowId = db.insert(table, nullColumnHack, values);
        if (rowId > 0) {
            Uri ecgParametersUri = ContentUris.withAppendedId(
                    Archive.EcgParameters.CONTENT_ID_URI_BASE, rowId);
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(ecgParametersUri, null);
                context.getContentResolver().notifyChange(Archive.EcgParameters.CONTENT_URI, null);
                context.getContentResolver().notifyChange(Archive.Invs.CONTENT_URI, null);
            }
            return ecgParametersUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }


    /**
     * Each row is one record joined with its inv, patient and doctor. The invs URI lists records
     * not marked deleted, while invs/<n> returns every record of that inv, deleted ones included.
     */
    public Cursor queryInvs(Uri uri, String[] projection, String selectionClause,
                               String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case INVS_ID:
                // IS NOT 1 keeps rows whose deleted is 0 or NULL.
                qb.appendWhere("records.deleted IS NOT 1");
                break;
            case INV_ID:
                qb.appendWhere("invs._id = " + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy;
        if (TextUtils.isEmpty(sort)) {
            orderBy = "registration DESC";
        } else {
            orderBy = sort;
        }
        // The inner join drops invs that have no records. The left joins keep records whose inv
        // names a missing patient or doctor, with NULLs in those columns.
        String table = "((invs INNER JOIN records ON invs._id = inv_id)" +
                " LEFT JOIN patients ON invs.patient_id = patients._id)" +
                " LEFT JOIN doctors ON invs.doctor_id = doctors._id";
        qb.setTables(table);
        // The map covers record and patient columns only. Doctor columns therefore cannot be
        // requested by plain name, and a null projection returns record and patient fields.
        qb.setProjectionMap(invRecordProjectionMap);

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selectionClause, selectionArgs, null,
                null, orderBy);
        Context context = getContext();
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }


    /**
     * Accepts the collection, a numeric record id or a drive id, and puts modified into the passed
     * values. Invs is notified because queryInvs rows are records.
     */
    public int updateRecords(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Long now = System.currentTimeMillis();
        if (values.containsKey("modified") == false) {
            values.put("modified", now);
        }
        switch (uriMatcher.match(uri)) {
            case RECORDS_ID: {
                count = db.update("records", values, where, whereArgs);
                break;
            }
            case RECORD_ID:
            {
                String recordId = uri.getPathSegments().get(1);
                count = db.update("records", values, "_id" +
                        " = " + recordId +
                        (where != null? (" AND " + where) : ""), whereArgs);
                break;
            }
            case RECORD_DRIVE_ID: {
                // Drive ids are free text, so the value is quoted with sqlEscapeString as in
                // queryRecords.
                String driveId = uri.getPathSegments().get(1);
                count = db.update("records", values,
                        "drive_id = " + DatabaseUtils.sqlEscapeString(driveId) +
                                (where != null? (" AND " + where) : ""), whereArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
            context.getContentResolver().notifyChange(Archive.Invs.CONTENT_URI, null);
        }
        return count;
    }

    /**
     * Removes record rows outright, whereas the single-item paths of deletePatients and deleteInvs
     * only mark records deleted. Cardiolyse and ecg_parameters rows of these records are not
     * touched here. Deletes by drive id are routed to deleteInvs instead.
     */
    public int deleteRecords(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case RECORDS_ID:
            {
                count = db.delete("records", where, whereArgs);
                break;
            }
            case RECORD_ID:
                String recordId = uri.getPathSegments().get(1);
                count = db.delete("records", "_id = " + recordId +
                        (where != null ? " AND " + where : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
            context.getContentResolver().notifyChange(Archive.Patients.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Archive.Invs.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Archive.Patients.CONTENT_URI, null);
            context.getContentResolver().notifyChange(Archive.Cardiolyse.CONTENT_URI, null);
        }
        return count;
    }

    /**
     * Writes the defaults row as given, with no modified stamp added. Only the defaults URI itself
     * is notified.
     */
    public int updateDefaults(Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (uriMatcher.match(uri) != DEFAULTS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = db.update("defaults", values, where, whereArgs);
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Changes the doctor row referenced by defaults.doctor_id. The caller's where sits inside the
     * subquery, so it is evaluated on doctors joined with defaults. While defaults.doctor_id is
     * -1, nothing matches and count is 0.
     */
    public int updateDefaultDoctor(Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (uriMatcher.match(uri) != DEFAULT_DISTRICT_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Long now = System.currentTimeMillis();
        if (values.containsKey("modified") == false) {
            values.put("modified", now);
        }
        String subQuery = "SELECT doctors._id FROM doctors INNER JOIN defaults ON doctors._id = doctor_id";
        if (where != null) {
            subQuery += " WHERE " + where;
        }
        int count = db.update("doctors", values,
                "doctors._id IN (" + subQuery + ")", whereArgs);
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
            context.getContentResolver().notifyChange(Archive.Defaults.CONTENT_DOCTOR_URI, null);
        }
        return count;
    }

    public int deleteInvs(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case INVS_ID:
            {
                // delete the records of the matching invs
                String subQuery = "SELECT records._id FROM records INNER JOIN invs ON inv_id = invs._id";
                // The caller's where is applied twice: once on records joined with invs and once
                // on invs alone. Its columns must resolve in both, such as invs.patient_id = ?,
                // and whereArgs is bound to each statement.
                if (where != null) {
                    subQuery += " WHERE " + where;
                }
                // Records go first because the subquery finds them through invs. In this case they
                // are removed outright rather than marked deleted.
                db.delete("records", "records._id IN (" + subQuery + ")", whereArgs);
                count = db.delete("invs", where, whereArgs);
                break;
            }
            case INV_ID: {
                // mark the inv's records deleted and drop their analysis results
                String invWhere = "invs._id = " +
                        uri.getPathSegments().get(1);
                if (where != null) {
                    invWhere = invWhere + " AND " + where;
                }
                String recordWhere =
                        "records._id" +
                                " IN (SELECT records._id FROM records INNER JOIN invs ON inv_id = invs._id WHERE " +
                                invWhere + ")";
                Long now = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("modified", now);
                values.put("deleted", 1);
                // Same sequence as a single-patient delete: mark the records deleted, drop their
                // cardiolyse and ecg_parameters rows, then remove the inv. The inv delete must
                // come last because every subquery joins invs.
                db.update("records", values, recordWhere, whereArgs);
                db.delete("cardiolyse", "cardiolyse.record_id" +
                        " IN (SELECT records._id FROM records INNER JOIN invs ON inv_id = invs._id WHERE " +
                        invWhere + ")", whereArgs);
                db.delete("ecg_parameters", "ecg_parameters.record_id" +
                        " IN (SELECT records._id FROM records INNER JOIN invs ON inv_id = invs._id WHERE " +
                        invWhere + ")", whereArgs);
                count = db.delete("invs", invWhere, whereArgs);
                break;
            }
            case RECORD_DRIVE_ID: {
                // delete all records with specified drive_id
                String recordWhere = "records.drive_id = " +
                        DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (where != null) {
                    recordWhere = recordWhere + " AND " + where;
                }
                // invs that contain at least one of these records
                String invWhere = "invs._id IN (SELECT inv_id FROM records" +
                        " INNER JOIN invs ON inv_id = invs._id" +
                        " WHERE " + recordWhere + ")";

                // count is the number of invs removed, not records. If the drive id matches
                // records in invs 4 and 6, both invs go and count is 2. The record delete that
                // follows filters on drive_id alone, so it still finds those records after their
                // invs are gone.
                count = db.delete("invs", invWhere, whereArgs);
                db.delete("records", recordWhere, whereArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            // Patients is notified because record_count in queryPatients changes when records go.
            context.getContentResolver().notifyChange(uri, null);
            context.getContentResolver().notifyChange(Archive.Patients.CONTENT_URI, null);
        }
        return count;
    }

    /**
     * Holds the schema. onCreate builds the current tables from nothing, and onUpgrade migrates
     * older files in place.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // defaults holds one row, inserted right below. Other code reads it with limit 1 and
            // updates it without a where clause.
            db.execSQL("CREATE TABLE defaults ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "doctor_id INTEGER,"
                    + "patient_id INTEGER,"
                    + "created INTEGER,"
                    + "modified INTEGER"
                    + ");");
            long now = System.currentTimeMillis();
            // The '-1' strings go into INTEGER columns, which SQLite stores as the integer -1.
            // That id matches no doctors or patients row, so the default joins start out empty.
            db.execSQL("INSERT INTO defaults ("
                    + "doctor_id, "
                    + "patient_id, "
                    + "created, "
                    + "modified) VALUES ('-1', '-1',"
                    + now + ", " + now + ");");
            db.execSQL("CREATE TABLE doctors ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "organization TEXT,"
                    + "doctor_name TEXT,"
                    + "birth_date TEXT,"
                    + "department TEXT,"
                    + "address TEXT,"
                    + "telephone TEXT,"
                    + "fax TEXT,"
                    + "mobile_phone TEXT,"
                    + "email TEXT,"
                    + "url TEXT,"
                    + "status INTEGER,"
                    + "created INTEGER,"
                    + "modified INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE patients ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "doctor_id INTEGER,"
                    + "name TEXT,"
                    + "gender INTEGER,"
                    + "birth_date TEXT,"
                    + "height INTEGER,"
                    + "weight INTEGER,"
                    + "id_code TEXT,"
                    + "note TEXT,"
                    + "address TEXT,"
                    + "telephone TEXT,"
                    + "email TEXT,"
                    + "uri TEXT,"
                    + "extra TEXT,"
                    + "photo BLOB,"
                    + "status INTEGER,"
                    + "created INTEGER,"
                    + "modified INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE invs ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "doctor_id INTEGER,"
                    + "patient_id INTEGER,"
                    + "recorder_id INTEGER,"
                    + "inv_open_date TEXT,"
                    + "inv_close_date TEXT,"
                    + "status INTEGER,"
                    + "created INTEGER,"
                    + "modified INTEGER"
                    + ");");
            // deleted marks records that are kept but hidden from listings, and drive_id is the
            // key used by drive_files URIs.
            db.execSQL("CREATE TABLE records ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "inv_id INTEGER,"
                    + "file_name TEXT,"
                    + "registration TEXT,"
                    + "duration INTEGER,"
                    + "rec_size INTEGER,"
                    + "recorder_model TEXT,"
                    + "recorder_no TEXT,"
                    + "sent INTEGER,"
                    + "reception TEXT,"
                    + "new INTEGER,"
                    + "type INTEGER,"
                    + "entry INTEGER,"
                    + "rec_no INTEGER,"
                    + "conclusion TEXT,"
                    + "formalized_report TEXT,"
                    + "cable_code INTEGER,"
                    + "status INTEGER,"
                    + "created INTEGER,"
                    + "modified INTEGER,"
                    + "drive_id TEXT,"
                    + "deleted INTEGER,"
                    + "start_code INTEGER"
                    + ");");
            // Each row belongs to a record through record_id. result_json is the text that the
            // upgrade helpers parse into ecg_parameters.
            db.execSQL("CREATE TABLE cardiolyse ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "record_id INTEGER,"
                    + "cardiolyse_id TEXT,"
                    + "result_json TEXT,"
                    + "result_gpimx_json TEXT,"
                    + "status INTEGER,"
                    + "created INTEGER,"
                    + "modified INTEGER"
                    + ");");
            // Rows also belong to a record through record_id. detector_code separates sources: the
            // upgrade gives 2 to rows derived from cardiolyse results and checks rows with 1 for
            // duplicates.
            db.execSQL("CREATE TABLE ecg_parameters ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "record_id INTEGER,"
                    + "json TEXT,"
                    + "overall INTEGER,"
                    + "emotional INTEGER,"
                    + "arrhythmia INTEGER,"
                    + "energy INTEGER,"
                    + "stamina INTEGER,"
                    + "myocardium INTEGER,"
                    + "heartRisk INTEGER,"
                    + "stress INTEGER,"
                    + "hr INTEGER,"
                    + "hr_min INTEGER,"
                    + "hr_max INTEGER,"
                    + "qrs_width INTEGER,"
                    + "axis_angle INTEGER,"
                    + "pp INTEGER,"
                    + "pq INTEGER,"
                    + "pr INTEGER,"
                    + "qt INTEGER,"
                    + "qtc INTEGER,"
                    + "qtcf INTEGER,"
                    + "amplitudes TEXT,"
                    + "gpimx_inference TEXT,"
                    + "detector_code INTEGER,"
                    + "status INTEGER,"
                    + "created INTEGER,"
                    + "modified INTEGER"
                    + ");");
        }

        /**
         * Example: a version 16 file runs updateAmplitudes, then the 17, 18, 19 and 20 steps, and
         * stops at the break. A file older than 9 has no case, takes the default branch, loses its
         * data and is rebuilt by onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // each step falls through to all later migrations
            switch (oldVersion) {
                case 9:
                    db.execSQL("ALTER TABLE records ADD COLUMN cable_code INTEGER DEFAULT 0");
                case 10:
                    db.execSQL("ALTER TABLE records ADD COLUMN drive_id TEXT");
                    db.execSQL("ALTER TABLE records ADD COLUMN deleted INTEGER DEFAULT 0");
                case 11:
                    db.execSQL("ALTER TABLE records ADD COLUMN start_code INTEGER DEFAULT 0");
                case 12:
                    // The tables created at 12 and 13 lack columns that onCreate has:
                    // result_gpimx_json, pp, amplitudes, gpimx_inference and json. Later steps add
                    // exactly those, so a migrated file ends with the same columns as a new one.
                    db.execSQL("CREATE TABLE cardiolyse ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "record_id INTEGER,"
                            + "cardiolyse_id TEXT,"
                            + "result_json TEXT,"
                            + "status INTEGER,"
                            + "created INTEGER,"
                            + "modified INTEGER"
                            + ");");
                case 13:
                    db.execSQL("CREATE TABLE ecg_parameters ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "record_id INTEGER,"
                        + "overall INTEGER,"
                        + "emotional INTEGER,"
                        + "arrhythmia INTEGER,"
                        + "energy INTEGER,"
                        + "stamina INTEGER,"
                        + "myocardium INTEGER,"
                        + "heartRisk INTEGER,"
                        + "stress INTEGER,"
                        + "hr INTEGER,"
                        + "hr_min INTEGER,"
                        + "hr_max INTEGER,"
                        + "qrs_width INTEGER,"
                        + "axis_angle INTEGER,"
                        + "pq INTEGER,"
                        + "pr INTEGER,"
                        + "qt INTEGER,"
                        + "qtc INTEGER,"
                        + "qtcf INTEGER,"
                        + "detector_code INTEGER,"
                        + "status INTEGER,"
                        + "created INTEGER,"
                        + "modified INTEGER"
                        + ");");
                case 14:
                    // putSummaryValues writes only columns the version-13 table already has. That
                    // lets this copy run before the 15 step adds pp and amplitudes.
                    insertEcgParametersFromCardiolyse(db);
                case 15:
                    db.execSQL("ALTER TABLE ecg_parameters ADD COLUMN pp INTEGER");
                    db.execSQL("ALTER TABLE ecg_parameters ADD COLUMN amplitudes TEXT");
                case 16:
                    // Has to follow the 15 step because it fills the amplitudes column added
                    // there.
                    updateAmplitudes(db);
                case 17:
                    db.execSQL("ALTER TABLE cardiolyse ADD COLUMN result_gpimx_json TEXT");
                    db.execSQL("ALTER TABLE ecg_parameters ADD COLUMN gpimx_inference TEXT");
                case 18:
                    db.execSQL("ALTER TABLE patients ADD COLUMN photo BLOB");
                case 19:
                    db.execSQL("ALTER TABLE ecg_parameters ADD COLUMN json TEXT");
                    // Has to follow the ALTER above, which adds the json column it fills.
                    updateEcgJson(db);
                case 20:
                    // The break ends the chain here, so a step for a newer version has to follow
                    // this call and come before the break.
                    removeDuplicateEcgParameters(db);
                    break;
                default: {
                    // Any old version without a case above, such as one below 9, lands here.
                    Log.w("ArchiveProvider", "Upgrading database from version " + oldVersion
                            + " to " + newVersion + ", which will destroy all old data");

                    db.execSQL("DROP TABLE IF EXISTS defaults");
                    db.execSQL("DROP TABLE IF EXISTS doctors");
                    db.execSQL("DROP TABLE IF EXISTS patients");
                    db.execSQL("DROP TABLE IF EXISTS invs");
                    db.execSQL("DROP TABLE IF EXISTS records");
                    onCreate(db);
                    break;
                }
            }
        }

        /**
         * For each cardiolyse row whose result_json parses, converts the summary to EcgParameters
         * and stores its JSON form in the json column. The target rows are the ecg_parameters rows
         * for the same record with detector_code 2, which insertEcgParametersFromCardiolyse
         * creates. Rows that do not parse are skipped.
         */
        private void updateEcgJson(SQLiteDatabase db) {
            Cursor cursor = db.query("cardiolyse", new String[] {
                    "result_json", "record_id"},
                    null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long now = System.currentTimeMillis();
                    ContentValues values = new ContentValues();
                    String cardiolyseJson = cursor.getString(
                            cursor.getColumnIndex("result_json"));
                    CardiolyseApi.SummaryResponses summary = CardiolyseApi.parseSummaryResponses(cardiolyseJson);
                    if (summary != null) {
                        EcgParameters ecgParameters = CardiolyseApi.toEcgParameters(summary.getSummary());
                        // The where text stays constant across the loop. The record id is read as
                        // a long and bound as its decimal text.
                        final String where = "record_id=? AND detector_code=2";
                        String[] args = new String[] {
                                String.valueOf(cursor.getLong(
                                        cursor.getColumnIndex("record_id")))};
                        values.put("json", EcgParametersUtils.toJson(ecgParameters));
                        values.put("modified", now);
                        db.update("ecg_parameters",
                                values, where, args);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * Fills amplitudes on the detector_code 2 rows of each record whose cardiolyse summary has
         * amplitudes. hr_min and hr_max are filled as well when getHrvParameters returns a value.
         * A summary without amplitudes skips the whole update, hr_min and hr_max included.
         */
        private void updateAmplitudes(SQLiteDatabase db) {
            Cursor cursor = db.query("cardiolyse", new String[] {
                    "result_json", "record_id"},
                    null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long now = System.currentTimeMillis();
                    ContentValues values = new ContentValues();
                    String cardiolyseJson = cursor.getString(
                            cursor.getColumnIndex("result_json"));
                    CardiolyseApi.SummaryResponses summary = CardiolyseApi.parseSummaryResponses(cardiolyseJson);
                    if (summary != null && summary.getSummary().getAmplitudes() != null) {
                        final String where = "record_id=? AND detector_code=2";
                        String[] args = new String[] {
                                String.valueOf(cursor.getLong(
                                        cursor.getColumnIndex("record_id")))};
                        values.put("amplitudes",
                                EcgParametersUtils.amplitudesToJson(
                                        CardiolyseApi.toAmplitudes(summary.getSummary().getAmplitudes())));
                        CardiolyseApi.HrvParameters hrvParameters = summary.getSummary().getHrvParameters();
                        if (hrvParameters != null) {
                            values.put("hr_min", hrvParameters.getHrMin());
                            values.put("hr_max", hrvParameters.getHrMax());
                        }
                        values.put("modified", now);
                        db.update("ecg_parameters",
                                values, where, args);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * Creates one ecg_parameters row per parseable cardiolyse row, with detector_code 2,
         * status 0 and the current time. A record with several cardiolyse rows therefore gets
         * several parameter rows.
         */
        private void insertEcgParametersFromCardiolyse(SQLiteDatabase db) {
            Cursor cursor = db.query("cardiolyse", new String[] {
                        "result_json", "record_id"},
            null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long now = System.currentTimeMillis();
                    ContentValues values = new ContentValues();
                    String cardiolyseJson = cursor.getString(
                            cursor.getColumnIndex("result_json"));
                    CardiolyseApi.SummaryResponses summary = CardiolyseApi.parseSummaryResponses(cardiolyseJson);
                    if (summary != null) {
                        putSummaryValues(summary, values);
                        values.put("record_id", cursor.getLong(
                                cursor.getColumnIndex("record_id")));
                        values.put("detector_code", 2);
                        values.put("created", now);
                        values.put("modified", now);
                        values.put("status", 0);
                        db.insert("ecg_parameters",
                                "record_id", values);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * Scans rows with detector_code 1, keeps the first row the cursor returns for each
         * record_id and collects the ids of later ones. Example: rows (_id 5, record 3), (_id 8,
         * record 3) and (_id 9, record 4) lead to deleting 8. There is no sort, so which row
         * counts as first follows the cursor's order. Rows with other detector codes are not
         * examined.
         */
        private void removeDuplicateEcgParameters(SQLiteDatabase db) {
            Cursor cursor = db.query("ecg_parameters", new String[] {
                            "_id", "record_id"},
                    "detector_code=1",
                    null, null, null, null);
            HashSet<Long> parametersRecordIds = new HashSet<>();
            HashSet<Long> duplicateIds = new HashSet<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long recordId = cursor.getLong(cursor.getColumnIndex(
                            "record_id"));
                    if (!parametersRecordIds.contains(recordId)) {
                        parametersRecordIds.add(recordId);
                    } else {
                        duplicateIds.add(cursor.getLong(cursor.getColumnIndex(
                                "_id")));
                    }
                } while (cursor.moveToNext());
                // The deletes run after the scan has finished, so the cursor is not read while its
                // table changes.
                for (Long id : duplicateIds) {
                    db.delete("ecg_parameters", "_id=" + id, null);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }


        /**
         * Copies the overall score and, from getMain, the per-metric values. When getMain returns
         * null, every metric is written as NULL, and the row carries overall alone.
         */
        private void putSummaryValues(CardiolyseApi.SummaryResponses summary, ContentValues values) {
            values.put("overall", summary.getSummary().getOverall());
            CardiolyseApi.SummaryMain main = summary.getSummary().getMain();
            values.put("emotional",    main == null? null : main.getEmotional());
            values.put("arrhythmia",   main == null? null : main.getArrhythmia());
            values.put("energy",       main == null? null : main.getEnergy());
            values.put("stamina",      main == null? null : main.getStamina());
            values.put("myocardium",   main == null? null : main.getMyocardium());
            values.put("heartRisk",    main == null? null : main.getHeartRisk());
            values.put("stress",       main == null? null : main.getStress());
            values.put("axis_angle",   main == null? null : main.getAxisAngle());
            values.put("hr",           main == null? null : main.getHr());
            values.put("qrs_width",    main == null? null : main.getQrsWidth());
            values.put("pr",           main == null? null : main.getPr());
            values.put("qt",           main == null? null : main.getQt());
            values.put("qtc",          main == null? null : main.getQtc());
            values.put("qtcf",         main == null? null : main.getQtcf());
        }
    }

    /**
     * Builds a one-row cursor in memory instead of querying SQLite: _id 0, then the model and
     * serial stored in the preferences file communicator_manager_0. Projection, selection and sort
     * are ignored. Both values fall back to empty strings when missing or when there is no
     * context, and with no notification URI set the cursor does not reload by itself.
     */
    public Cursor queryDeviceInfo(Uri uri,
                               String[] projection, String selection, String[] selectionArgs,
                               String sortOrder) {
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {
                "_id",
                "model",
                "serial_no",
        });
        MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
        // Values must be added in column order: _id, model, serial_no.
        rowBuilder.add(0);
        String lastDeviceModel = "";
        String lastDeviceSerial = "";
        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences =
                    context.getSharedPreferences("communicator_manager_" + 0, Context.MODE_PRIVATE);
            lastDeviceModel = preferences.getString("last_device_model", "");
            lastDeviceSerial = preferences.getString("last_device_serial", "");
        }
        rowBuilder.add(lastDeviceModel);
        rowBuilder.add(lastDeviceSerial);
        return matrixCursor;
    }

    /**
     * Deletes by a collection where clause, or by a numeric id joined with the caller's where.
     * Only the given URI is notified.
     */
    public int deleteCardiolyse(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case CARDIOLYSE_ID: {
                count = db.delete("cardiolyse", where, whereArgs);
                break;
            }
            case CARDIOLYSE_ITEM_ID:
                String cardiolyseId = uri.getPathSegments().get(1);
                count = db.delete("cardiolyse",
                        "_id = " + cardiolyseId +
                        (where != null ? " AND " + where : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Puts modified into the passed values object. Both the given URI and the cardiolyse
     * collection are notified.
     */
    public int updateCardiolyse(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Long now = System.currentTimeMillis();
        if (values.containsKey("modified") == false) {
            values.put("modified", now);
        }
        switch (uriMatcher.match(uri)) {
            case CARDIOLYSE_ID:
                count = db.update("cardiolyse", values, where, whereArgs);
                break;
            case CARDIOLYSE_ITEM_ID:
                String id = uri.getPathSegments().get(1);
                count = db.update("cardiolyse", values,
                        "_id" +
                        " = " + id +
                        (where != null? (" AND " + where) : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
            context.getContentResolver().notifyChange(Archive.Cardiolyse.CONTENT_URI, null);
        }
        return count;
    }


    /**
     * Same shape as deleteCardiolyse, applied to ecg_parameters. Only the given URI is notified.
     */
    public int deleteEcgParameters(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case ECG_PARAMETERS_ID: {
                count = db.delete("ecg_parameters", where, whereArgs);
                break;
            }
            case ECG_PARAMETERS_ITEM_ID:
                String id = uri.getPathSegments().get(1);
                count = db.delete("ecg_parameters",
                        "_id = " + id +
                                (where != null ? " AND " + where : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Puts modified into the passed values object. Both the given URI and the ecg_parameters
     * collection are notified.
     */
    public int updateEcgParameters(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Long now = System.currentTimeMillis();
        if (!values.containsKey("modified")) {
            values.put("modified", now);
        }
        switch (uriMatcher.match(uri)) {
            case ECG_PARAMETERS_ID:
                count = db.update("ecg_parameters", values, where, whereArgs);
                break;
            case ECG_PARAMETERS_ITEM_ID:
                String id = uri.getPathSegments().get(1);
                count = db.update("ecg_parameters", values,
                        "_id" +
                        " = " + id +
                        (where != null? (" AND " + where) : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
            context.getContentResolver().notifyChange(Archive.EcgParameters.CONTENT_URI, null);
        }
        return count;
    }

    /**
     * The table is the same for both URIs, so it is set before the switch, which only adds the id
     * filter or rejects the URI. The default order is created DESC, newest first, since created
     * holds milliseconds.
     */
    public Cursor queryCardiolyse(Uri uri, String[] projection,
                                  String selectionClause, String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("cardiolyse");
        switch (uriMatcher.match(uri)) {
            case CARDIOLYSE_ID:
                break;
            case CARDIOLYSE_ITEM_ID:
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy = TextUtils.isEmpty(sort)? "created DESC" : sort;
        qb.setProjectionMap(cardiolyseProjectionMap);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selectionClause, selectionArgs, null, null, orderBy);
        Context context = getContext();
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Applies the full map, which adds _id to the parameter columns, so callers can read row ids.
     */
    public Cursor queryEcgParameters(Uri uri, String[] projection,
                                      String selectionClause, String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("ecg_parameters");
        switch (uriMatcher.match(uri)) {
            case ECG_PARAMETERS_ID:
                break;
            case ECG_PARAMETERS_ITEM_ID:
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy = TextUtils.isEmpty(sort)? "created DESC" : sort;
        qb.setProjectionMap(ecgParametersFullProjectionMap);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selectionClause, selectionArgs, null, null, orderBy);
        Context context = getContext();
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }


    static {
        // Create and initialize URI matcher.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // # matches a numeric segment and * matches any text in one segment. The handlers read
        // that segment with getPathSegments().get(1), so records/42 gives 42.
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "defaults", DEFAULTS_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "defaults/doctor", DEFAULT_DISTRICT_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "defaults/patient", DEFAULT_PATIENT_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "doctors", DOCTORS_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "doctors/#", DOCTOR_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "patients", PATIENTS_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "patients/#", PATIENT_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "invs", INVS_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "invs/#", INV_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "records", RECORDS_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "records/#", RECORD_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "drive_files/*", RECORD_DRIVE_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "connected_recorder", DEVICE_INFO_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "cardiolyse", CARDIOLYSE_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "cardiolyse/#", CARDIOLYSE_ITEM_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "ecg_parameters", ECG_PARAMETERS_ID);
        uriMatcher.addURI("com.dalvevan.telecardian.provider.Archive", "ecg_parameters/#", ECG_PARAMETERS_ITEM_ID);

        // _id, created and modified are qualified with doctors because defaults, which
        // queryDefaultDoctor joins, has the same columns.
        doctorProjectionMap = new HashMap();
        doctorProjectionMap.put("_id", "doctors._id");
        doctorProjectionMap.put("organization", "organization");
        doctorProjectionMap.put("doctor_name", "doctor_name");
        doctorProjectionMap.put("birth_date", "birth_date");
        doctorProjectionMap.put("department", "department");
        doctorProjectionMap.put("address", "address");
        doctorProjectionMap.put("telephone", "telephone");
        doctorProjectionMap.put("fax", "fax");
        doctorProjectionMap.put("mobile_phone", "mobile_phone");
        doctorProjectionMap.put("email", "email");
        doctorProjectionMap.put("url", "url");
        doctorProjectionMap.put("created", "doctors.created");
        doctorProjectionMap.put("modified", "doctors.modified");


        // record_count exists only in the join built by queryPatients. The qualified names keep
        // _id, doctor_id, birth_date and the timestamps from clashing with columns of other joined
        // tables.
        patientProjectionMap = new HashMap();
        patientProjectionMap.put("_id", "patients._id");
        patientProjectionMap.put("doctor_id", "patients.doctor_id");
        patientProjectionMap.put("name", "name");
        patientProjectionMap.put("gender", "gender");
        patientProjectionMap.put("birth_date", "patients.birth_date");
        patientProjectionMap.put("height", "height");
        patientProjectionMap.put("weight", "weight");
        patientProjectionMap.put("id_code", "id_code");
        patientProjectionMap.put("note", "note");
        patientProjectionMap.put("address", "address");
        patientProjectionMap.put("telephone", "telephone");
        patientProjectionMap.put("email", "email");
        patientProjectionMap.put("uri", "uri");
        patientProjectionMap.put("extra", "extra");
        patientProjectionMap.put("photo", "photo");
        patientProjectionMap.put("created", "patients.created");
        patientProjectionMap.put("modified", "patients.modified");
        patientProjectionMap.put("record_count", "record_count");

        invProjectionMap = new HashMap();
        invProjectionMap.put("_id", "invs._id");
        invProjectionMap.put("doctor_id", "invs.doctor_id");
        invProjectionMap.put("patient_id", "invs.patient_id");
        invProjectionMap.put("recorder_id", "recorder_id");
        invProjectionMap.put("inv_open_date", "inv_open_date");
        invProjectionMap.put("inv_close_date", "inv_close_date");
        invProjectionMap.put("status", "status");
        invProjectionMap.put("created", "invs.created");
        invProjectionMap.put("modified", "invs.modified");

        // Serves as the base of invRecordProjectionMap. status, created and modified are qualified
        // because invs and patients share those names.
        recordProjectionMap = new HashMap();
        recordProjectionMap.put("_id", "records._id");
        recordProjectionMap.put("inv_id", "inv_id");
        recordProjectionMap.put("file_name", "file_name");
        recordProjectionMap.put("registration", "registration");
        recordProjectionMap.put("duration", "duration");
        recordProjectionMap.put("rec_size", "rec_size");
        recordProjectionMap.put("recorder_model", "recorder_model");
        recordProjectionMap.put("recorder_no", "recorder_no");
        recordProjectionMap.put("sent", "sent");
        recordProjectionMap.put("reception", "reception");
        recordProjectionMap.put("new", "new");
        recordProjectionMap.put("type", "type");
        recordProjectionMap.put("entry", "entry");
        recordProjectionMap.put("rec_no", "rec_no");
        recordProjectionMap.put("conclusion", "conclusion");
        recordProjectionMap.put("formalized_report", "formalized_report");
        recordProjectionMap.put("cable_code", "cable_code");
        recordProjectionMap.put("status", "records.status");
        recordProjectionMap.put("created", "records.created");
        recordProjectionMap.put("modified", "records.modified");
        recordProjectionMap.put("drive_id", "drive_id");
        recordProjectionMap.put("deleted", "deleted");
        recordProjectionMap.put("start_code", "start_code");

        // Base map without _id. ecgParametersFullProjectionMap adds _id and is the map
        // queryEcgParameters applies.
        ecgParametersProjectionMap = new HashMap();
        ecgParametersProjectionMap.put("record_id", "ecg_parameters.record_id");
        ecgParametersProjectionMap.put("json", "json");
        ecgParametersProjectionMap.put("overall", "overall");
        ecgParametersProjectionMap.put("emotional", "emotional");
        ecgParametersProjectionMap.put("arrhythmia", "arrhythmia");
        ecgParametersProjectionMap.put("energy", "energy");
        ecgParametersProjectionMap.put("stamina", "stamina");
        ecgParametersProjectionMap.put("myocardium", "myocardium");
        ecgParametersProjectionMap.put("heartRisk", "heartRisk");
        ecgParametersProjectionMap.put("stress", "stress");
        ecgParametersProjectionMap.put("hr", "hr");
        ecgParametersProjectionMap.put("hr_min", "hr_min");
        ecgParametersProjectionMap.put("hr_max", "hr_max");
        ecgParametersProjectionMap.put("qrs_width", "qrs_width");
        ecgParametersProjectionMap.put("axis_angle", "axis_angle");
        ecgParametersProjectionMap.put("pp", "pp");
        ecgParametersProjectionMap.put("pq", "pq");
        ecgParametersProjectionMap.put("pr", "pr");
        ecgParametersProjectionMap.put("qt", "qt");
        ecgParametersProjectionMap.put("qtc", "qtc");
        ecgParametersProjectionMap.put("qtcf", "qtcf");
        ecgParametersProjectionMap.put("amplitudes", "amplitudes");
        ecgParametersProjectionMap.put("gpimx_inference", "gpimx_inference");
        ecgParametersProjectionMap.put("detector_code", "detector_code");
        ecgParametersProjectionMap.put("status", "ecg_parameters.status");
        ecgParametersProjectionMap.put("created", "ecg_parameters.created");
        ecgParametersProjectionMap.put("modified", "ecg_parameters.modified");

        ecgParametersFullProjectionMap = new HashMap<>();
        ecgParametersFullProjectionMap.putAll(ecgParametersProjectionMap);
        ecgParametersFullProjectionMap.put("_id", "ecg_parameters._id");

        invRecordProjectionMap = new HashMap<>();
        invRecordProjectionMap.putAll(recordProjectionMap);
        // Later puts win here: created and modified are replaced below by the patient's columns.
        // _id stays records._id, so cursor ids from queryInvs are record ids.
        invRecordProjectionMap.put("name", "name");
        invRecordProjectionMap.put("gender", "gender");
        // The key itself is qualified, so callers must ask for patients.birth_date. address,
        // telephone and email keep plain keys but read the patients columns.
        invRecordProjectionMap.put("patients.birth_date", "patients.birth_date");
        invRecordProjectionMap.put("height", "height");
        invRecordProjectionMap.put("weight", "weight");
        invRecordProjectionMap.put("id_code", "id_code");
        invRecordProjectionMap.put("note", "note");
        invRecordProjectionMap.put("address", "patients.address");
        invRecordProjectionMap.put("telephone", "patients.telephone");
        invRecordProjectionMap.put("email", "patients.email");
        invRecordProjectionMap.put("uri", "uri");
        invRecordProjectionMap.put("extra", "extra");
        invRecordProjectionMap.put("photo", "photo");
        invRecordProjectionMap.put("created", "patients.created");
        invRecordProjectionMap.put("modified", "patients.modified");

        // Qualifies _id, record_id, status and the timestamps. queryCardiolyse reads a single
        // table, so here the map mostly limits which columns can be requested.
        cardiolyseProjectionMap = new HashMap();
        cardiolyseProjectionMap.put("_id", "cardiolyse._id");
        cardiolyseProjectionMap.put("record_id", "cardiolyse.record_id");
        cardiolyseProjectionMap.put("cardiolyse_id", "cardiolyse_id");
        cardiolyseProjectionMap.put("result_json", "result_json");
        cardiolyseProjectionMap.put("result_gpimx_json", "result_gpimx_json");
        cardiolyseProjectionMap.put("status", "cardiolyse.status");
        cardiolyseProjectionMap.put("created", "cardiolyse.created");
        cardiolyseProjectionMap.put("modified", "cardiolyse.modified");
    }

}
