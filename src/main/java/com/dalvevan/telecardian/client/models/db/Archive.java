package com.dalvevan.telecardian.client.models.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the content provider under AUTHORITY. Each nested class gives one table's name,
 * content URIs, MIME types and column names.
 */
public class Archive {

    /**
     * Must equal the authority the provider is registered under, or ContentResolver cannot route
     * any URI built in this class.
     */
    public static final String AUTHORITY = "com.dalvevan.telecardian.provider.Archive";
    /**
     * Sorts on the modification column, newest first. A nested class that declares its own
     * DEFAULT_SORT_ORDER hides this one inside its own scope.
     */
    public static final String DEFAULT_SORT_ORDER = "modified DESC";
    private static final String SCHEME = "content://";

    // This class cannot be instantiated
    private Archive() {
    }

    /**
     * Records table contract
     */
    public static final class Records implements BaseColumns {
        // This class cannot be instantiated
        private Records() {}

        /**
         * Paths
         */
        private static final String PATH_RECORDS = "/records";
        /**
         * The trailing slash makes an appended id its own path segment. /records/42 splits into
         * "records" and "42", which is why ID_PATH_POSITION is 1.
         */
        private static final String PATH_RECORD_ID = "/records/";
        /**
         * Drive file URIs share the authority. The appended id is not stated to be numeric, unlike
         * record ids.
         */
        private static final String PATH_DRIVE_ID = "/drive_files/";

        /*
         * URI definitions
         */

        public static final String TABLE_NAME = "records";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_RECORDS);

        /**
         * The content URI base for a single record. Callers must
         * append a numeric record id to this Uri to retrieve a record
         */
        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_RECORD_ID);

        /**
         * The content URI base for a single drive file. Callers must
         * append an id to this Uri to retrieve a record
         */
        public static final Uri CONTENT_DRIVE_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_DRIVE_ID);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.dalvevan.archive.record";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalvevan.archive.record";

        /*
         * Column definitions
         */

        // Index of ID in path
        public final static int ID_PATH_POSITION = 1;

        /**
         * DB record created date.
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_CREATE_DATE = "created";

        /**
         * DB record modify. Updates by SQL trigger
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_DELETED = "deleted";

        /**
         * Foreign reference to Inv
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_INV_ID = "inv_id";

        /**
         * Google drive
         * DB field type: String
         */
        public static final String COLUMN_NAME_DRIVE_ID = "drive_id";

        /**
         * Serial fields
         * DB field type: String
         */
        public static final String COLUMN_NAME_RECORDER_MODEL = "recorder_model";
        /**
         * Shares the String type noted above for recorder_model.
         */
        public static final String COLUMN_NAME_RECORDER_NO = "recorder_no";
        public static final String COLUMN_NAME_REC_NO = "rec_no";

        /**
         * Registration
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_REGISTRATION = "registration";

        /**
         * Duration
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_DURATION = "duration";

        /**
         * Start code
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_START_CODE = "start_code";

        /**
         * Patient entry
         * DB field type: String
         */
        public static final String COLUMN_NAME_ENTRY= "entry";

        /**
         * Registration type
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_TYPE = "type";

        /**
         * Reception
         * DB field type: String
         */
        public static final String COLUMN_NAME_RECEPTION = "reception";

        /**
         * Cable code
         */
        public static final String COLUMN_NAME_CABLE_CODE = "cable_code";


        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_STATUS = "status";

        /**
         * new status from device flags use: 1 - device
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_NEW = "new";

        /**
         * Phrased conclusion
         * DB field type: String
         */
        public static final String COLUMN_NAME_CONCLUSION = "conclusion";

        /**
         * Formalized electronic report
         * DB field type: String
         */
        public static final String COLUMN_NAME_FORMALIZED_REPORT = "formalized_report";

        /**
         * Data sent status flags use: 1 - T.Cardian, 2 - Google Drive, 4 - Email, 8 - Cardiolyse
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_SENT = "sent";

        /**
         * Data sent status mask
         */
        public static final int SEND_STATUS_TELECARDIAN = 1;
        /**
         * Distinct powers of two, so several destinations combine in one sent value. Test a flag
         * with (sent & flag) != 0.
         */
        public static final int SEND_STATUS_GOOGLE_DRIVE = 2;
        public static final int SEND_STATUS_EMAIL = 4;
        public static final int SEND_STATUS_CARDIOLYSE = 8;

        /**
         * Each received flag is its send flag shifted left by 8 (1 << 8 = 256, 8 << 8 = 2048). The
         * low byte holds send bits and the next byte holds receipt bits. A record sent to Google
         * Drive and received there has sent = 2 | 512 = 514.
         */
        public static final int SEND_STATUS_TELECARDIAN_RECEIVED = 256;
        public static final int SEND_STATUS_GOOGLE_DRIVE_RECEIVED = 512;
        public static final int SEND_STATUS_EMAIL_RECEIVED = 1024;
        public static final int SEND_STATUS_CARDIOLYSE_RECEIVED = 2048;

        /**
         * Bit for the new column. Its column comment gives value 1 as the device flag.
         */
        public static final int NEW_STATUS_DEVICE = 1;

        /**
         * Record size in bytes.
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_REC_SIZE = "rec_size";

        /**
         * File name.
         * DB field type: String
         */
        public static final String COLUMN_NAME_FILE_NAME = "file_name";

        // Full references - DO NOT REMOVE next rows:
        private static final String fullReferencePrefix = TABLE_NAME + ".";
        /**
         * Table-qualified names such as "records._id". Joined tables here share column names like
         * _id, created and modified, and an unqualified name in such a join is ambiguous in SQL.
         */
        public static final String COLUMN_NAME_FULL_ID = fullReferencePrefix + _ID;
        public static final String COLUMN_NAME_FULL_CREATE_DATE = fullReferencePrefix + COLUMN_NAME_CREATE_DATE;
        public static final String COLUMN_NAME_FULL_MODIFICATION_DATE = fullReferencePrefix + COLUMN_NAME_MODIFICATION_DATE;
        public static final String COLUMN_NAME_FULL_DELETED = fullReferencePrefix + COLUMN_NAME_DELETED;
        /**
         * Qualified as records.inv_id so a join with invs can tell it apart from the invs columns.
         */
        public static final String COLUMN_NAME_FULL_INV_ID = fullReferencePrefix + COLUMN_NAME_INV_ID;
        public static final String COLUMN_NAME_FULL_DRIVE_ID = fullReferencePrefix + COLUMN_NAME_DRIVE_ID;

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_REGISTRATION + " DESC";
    }


    /**
     * Invs table contract
     */
    public static final class Invs implements BaseColumns {

        // This class cannot be instantiated
        private Invs() {}

        /**
         * Paths used for building URI.
         */
        private static final String PATH_INVS = "/invs";
        /**
         * Trailing slash for the id segment. ID_PATH_POSITION 1 picks "7" out of /invs/7.
         */
        private static final String PATH_INV_ID = "/invs/";

        /*
         * URI definitions
         */

        public static final String TABLE_NAME = "invs";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_INVS);

        /**
         * The content URI base for a single row. Callers must
         * append a numeric row id to this Uri to retrieve a row
         */
        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_INV_ID);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.dalvevan.archive.inv";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalvevan.archive.inv";


        /*
         * Column definitions
         */

        // Index of ID in path
        @SuppressWarnings("unused")
        public final static int ID_PATH_POSITION = 1;

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_CREATE_DATE = "created";

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";

        /**
         * Status flags
         */
        public static final String COLUMN_NAME_STATUS = "status";


        /**
         * The timestamp for when the inv was opened
         * DB field type: Integer
         */
        @SuppressWarnings("unused")
        public static final String COLUMN_NAME_INV_OPEN_DATE = "inv_open_date";

        /**
         * The timestamp for when the inv was closed
         * DB field type: Integer
         */
        @SuppressWarnings("unused")
        public static final String COLUMN_NAME_INV_CLOSE_DATE = "inv_close_date";

        /**
         * Patient _id
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_PATIENT_ID = "patient_id";

        /**
         * Doctor _id
         * DB field type: Integer
         */
        @SuppressWarnings("unused")
        public static final String COLUMN_NAME_DOCTOR_ID = "doctor_id";

        /**
         * The annotation only silences the unused-symbol warning. It has no effect on the column
         * name.
         */
        @SuppressWarnings("unused")
        public static final String COLUMN_NAME_RECORDER_ID = "recorder_id";

        // Full references - DO NOT REMOVE next rows:
        private static final String fullReferencePrefix = TABLE_NAME + ".";
        public static final String COLUMN_NAME_FULL_ID = fullReferencePrefix + _ID;
        public static final String COLUMN_NAME_FULL_CREATE_DATE = fullReferencePrefix + COLUMN_NAME_CREATE_DATE;
        public static final String COLUMN_NAME_FULL_MODIFICATION_DATE = fullReferencePrefix + COLUMN_NAME_MODIFICATION_DATE;
        /**
         * patient_id also exists in defaults, so joins with that table need this qualified form.
         */
        public static final String COLUMN_NAME_FULL_PATIENT_ID = fullReferencePrefix + COLUMN_NAME_PATIENT_ID;
        /**
         * doctor_id also exists in patients and defaults, so joins need this qualified form.
         */
        public static final String COLUMN_NAME_FULL_DOCTOR_ID = fullReferencePrefix + COLUMN_NAME_DOCTOR_ID;
    }


    /**
     * Patients table contract
     */
    public static final class Patients implements BaseColumns {

        // This class cannot be instantiated
        private Patients() {}

        /**
         * Paths used for building URI.
         */
        private static final String PATH_PATIENTS = "/patients";
        /**
         * Same trailing-slash id scheme as the other tables. Segment 1 holds the row id.
         */
        private static final String PATH_PATIENT_ID = "/patients/";

        /*
         * URI definitions
         */

        public static final String TABLE_NAME = "patients";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_PATIENTS);

        /**
         * The content URI base for a single row. Callers must
         * append a numeric row id to this Uri to retrieve a row
         */
        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_PATIENT_ID);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.dalvevan.archive.patient";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalvevan.archive.patient";
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "name";


        /*
         * Column definitions
         */

        // Index of ID in path
        @SuppressWarnings("unused")
        public final static int ID_PATH_POSITION = 1;

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_CREATE_DATE = "created";

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";

        /**
         * Status flags
         */
        public static final String COLUMN_NAME_STATUS = "status";

        /**
         * Patient name
         * DB field type: String
         */
        public static final String COLUMN_NAME_NAME = "name";

        /**
         * Birth date
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_BIRTH_DATE = "birth_date";

        /**
         * DB field type: String
         */
        public static final String COLUMN_NAME_ADDRESS = "address";

        /**
         * DB field type: String
         */
        @SuppressWarnings("unused")
        public static final String COLUMN_NAME_TELEPHONE = "telephone";

        /**
         * DB field type: String
         */
        @SuppressWarnings("unused")
        public static final String COLUMN_NAME_EMAIL = "email";

        /**
         *  DB field type: Integer
         */
        public static final String COLUMN_NAME_GENDER = "gender";

        /**
         *  DB field type: Integer
         */
        public static final String COLUMN_NAME_WEIGHT = "weight";

        /**
         * Doctor _id
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_DOCTOR_ID = "doctor_id";

        /**
         * DB field type: String. Encoded as base64
         */
        @SuppressWarnings("unused")
        public static final String COLUMN_NAME_PHOTO = "photo";

        /**
         * Number of records in patient archive
         * DB field type: Integer
         */
        @SuppressWarnings("unused")
        public static final String COLUMN_NAME_RECORD_COUNT = "record_count";

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_HEIGHT = "height";

        /**
         * DB field type: String
         */
        public static final String COLUMN_NAME_ID_CODE = "id_code";

        /**
         * DB field type: String
         */
        public static final String COLUMN_NAME_NOTE = "note";

        /**
         * Google Drive folder view resource
         * DB field type: String
         */
        public static final String COLUMN_NAME_URI = "uri";

        @SuppressWarnings("unused")
        public static final String COLUMN_NAME_EXTRA = "extra";

        // Full references - DO NOT REMOVE next rows:
        private static final String fullReferencePrefix = TABLE_NAME + ".";
        public static final String COLUMN_NAME_FULL_ID = fullReferencePrefix + _ID;
        public static final String COLUMN_NAME_FULL_CREATE_DATE = fullReferencePrefix + COLUMN_NAME_CREATE_DATE;
        public static final String COLUMN_NAME_FULL_MODIFICATION_DATE = fullReferencePrefix + COLUMN_NAME_MODIFICATION_DATE;
        /**
         * birth_date also appears in doctors, so a query joining both needs the qualified form.
         */
        public static final String COLUMN_NAME_FULL_BIRTH_DATE = fullReferencePrefix + COLUMN_NAME_BIRTH_DATE;
        /**
         * doctor_id also appears in invs and defaults.
         */
        public static final String COLUMN_NAME_FULL_DOCTOR_ID = fullReferencePrefix + COLUMN_NAME_DOCTOR_ID;
    }


    /**
     * Doctors table contract
     */
    public static final class Doctors implements BaseColumns {

        // This class cannot be instantiated
        private Doctors() {}

        /**
         * Paths used for building URI.
         */
        private static final String PATH_DOCTORS = "/doctors";
        /**
         * Same id scheme, but the index constant in this class is DOCTOR_ID_PATH_POSITION, not
         * ID_PATH_POSITION.
         */
        private static final String PATH_DOCTOR_ID = "/doctors/";

        /*
         * URI definitions
         */

        public static final String TABLE_NAME = "doctors";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_DOCTORS);

        /**
         * The content URI base for a single row. Callers must
         * append a numeric row id to this Uri to retrieve a row
         */
        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_DOCTOR_ID);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.dalvevan.archive.doctor";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalvevan.archive.doctor";
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "doctor_name";


        /*
         * Column definitions
         */

        // Index of doctor ID in path
        @SuppressWarnings("unused")
        public final static int DOCTOR_ID_PATH_POSITION = 1;

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_CREATE_DATE = "created";

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_STATUS = "status";

        /**
         * DB field type: String
         */
        public static final String COLUMN_NAME_DOCTOR_NAME = "doctor_name";

        /**
         * DB field type: String
         */
        public static final String COLUMN_NAME_ORGANIZATION = "organization";

        /**
         * DB field type: String
         */
        public static final String COLUMN_NAME_DEPARTMENT = "department";

        /**
         *  DB field type: String
         */
        public static final String COLUMN_NAME_BIRTH_DATE = "birth_date";

        /**
         *  DB field type: Integer
         */
        public static final String COLUMN_NAME_ADDRESS = "address";

        /**
         * DB field type: String
         */
        public static final String COLUMN_NAME_TELEPHONE = "telephone";

        /**
         * DB field type: String
         */
        public static final String COLUMN_NAME_MOBILE_PHONE = "mobile_phone";

        /**
         * DB field type: String
         */
        public static final String COLUMN_NAME_FAX = "fax";

        /**
         * DB field type: String
         */
        public static final String COLUMN_NAME_EMAIL = "email";

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_URL = "url";

        // Full references - DO NOT REMOVE next rows:
        private static final String fullReferencePrefix = TABLE_NAME + ".";
        /**
         * BaseColumns._ID is the same constant the other tables use as plain _ID.
         */
        public static final String COLUMN_NAME_FULL_ID = fullReferencePrefix + BaseColumns._ID;
        public static final String COLUMN_NAME_FULL_CREATE_DATE = fullReferencePrefix + COLUMN_NAME_CREATE_DATE;
        public static final String COLUMN_NAME_FULL_MODIFICATION_DATE = fullReferencePrefix + COLUMN_NAME_MODIFICATION_DATE;
    }


    /**
     * Defaults table contract
     */
    public static final class Defaults implements BaseColumns {

        // This class cannot be instantiated
        private Defaults() {}

        /**
         * Paths used for building URI.
         */
        private static final String PATH_DEFAULTS = "/defaults";
        /**
         * Fixed sub-paths, not id based. /defaults/doctor splits into "defaults" and "doctor", so
         * segment 1 holds a word rather than a row id.
         */
        private static final String PATH_DEFAULT_DOCTOR = "/defaults/doctor";
        private static final String PATH_DEFAULT_PATIENT = "/defaults/patient";

        /*
         * URI definitions
         */

        public static final String TABLE_NAME = "defaults";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_DEFAULTS);

        /**
         * The content URIs of the default doctor and the default patient
         */
        public static final Uri CONTENT_DOCTOR_URI
                = Uri.parse(SCHEME + AUTHORITY + PATH_DEFAULT_DOCTOR);

        public static final Uri CONTENT_PATIENT_URI
                = Uri.parse(SCHEME + AUTHORITY + PATH_DEFAULT_PATIENT);

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalvevan.archive.default";


        /*
         * Column definitions
         */

        // Index of ID in path
        @SuppressWarnings("unused")
        public final static int ID_PATH_POSITION = 1;

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_CREATE_DATE = "created";

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_PATIENT_ID = "patient_id";

        /**
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_DOCTOR_ID = "doctor_id";


        // Full references - DO NOT REMOVE next rows:
        private static final String fullReferencePrefix = TABLE_NAME + ".";
        /**
         * Only the two reference columns are qualified. Their names also occur in invs and
         * patients, so joins need these forms.
         */
        public static final String COLUMN_NAME_FULL_PATIENT_ID = fullReferencePrefix + COLUMN_NAME_PATIENT_ID;
        public static final String COLUMN_NAME_FULL_DOCTOR_ID = fullReferencePrefix + COLUMN_NAME_DOCTOR_ID;
    }

    /**
     * ECG parameters table contract
     */
    public static final class EcgParameters implements BaseColumns {
        // This class cannot be instantiated
        private EcgParameters() {
        }

        /**
         * Paths
         */
        private static final String PATH_ECG_PARAMETERS = "/ecg_parameters";
        /**
         * Same trailing-slash id scheme. Segment 1 holds the row id.
         */
        private static final String PATH_ECG_PARAMETERS_ID = "/ecg_parameters/";

        /*
         * URI definitions
         */

        public static final String TABLE_NAME = "ecg_parameters";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_ECG_PARAMETERS);

        /**
         * The content URI base for a single record. Callers must
         * append a numeric record id to this Uri to retrieve a record
         */
        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_ECG_PARAMETERS_ID);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.dalvevan.archive.ecg_parameters";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalvevan.archive.ecg_parameters";

        /*
         * Column definitions
         */

        // Index of ID in path
        public final static int ID_PATH_POSITION = 1;

        /**
         * DB record created date.
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_CREATE_DATE = "created";

        /**
         * DB record modify. Updates by SQL trigger
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";

        /**
         * DB record status
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_STATUS = "status";

        /**
         * Foreign reference to Records._ID
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_RECORD_ID = "record_id";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_HR = "hr";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_HR_MIN = "hr_min";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_HR_MAX = "hr_max";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_PR = "pr";

        /**
         * Parameter
         * DB field type: String
         */
        public static final String COLUMN_NAME_PQ = "pq";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_PP = "pp";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_QRS_WIDTH = "qrs_width";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_QT = "qt";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_QTC = "qtc";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_QTCF = "qtcf";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_AXIS_ANGLE = "axis_angle";

        /**
         * Parameter
         * DB field type: String
         */
        public static final String COLUMN_NAME_AMPLITUDES = "amplitudes";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_STRESS = "stress";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_STAMINA = "stamina";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_EMOTIONAL = "emotional";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_ENERGY = "energy";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_OVERALL = "overall";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_ARRHYTHMIA = "arrhythmia";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_MYOCARDIUM = "myocardium";

        /**
         * Parameter
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_HEARTRISK = "heartRisk";


        /**
         * Parameter
         * DB field type: String
         * JSON format
         */
        public static final String COLUMN_NAME_GPIMX_INFERENCE = "gpimx_inference";

        /**
         * Parameter
         * DB field type: String
         * JSON format
         */
        public static final String COLUMN_NAME_JSON = "json";

        /**
         * Detector code
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_DETECTOR_CODE = "detector_code";

        /**
         * Values stored in detector_code. Rows keep these numbers, so changing one changes the
         * meaning of existing data.
         */
        public static final int DETECTOR_CODE_INTERNAL = 1;
        public static final int DETECTOR_CODE_CARDIOLYSE = 2;



        // Full references - DO NOT REMOVE next rows:
        private static final String fullReferencePrefix = TABLE_NAME + ".";
        public static final String COLUMN_NAME_FULL_ID = fullReferencePrefix + _ID;
        public static final String COLUMN_NAME_FULL_CREATE_DATE = fullReferencePrefix + COLUMN_NAME_CREATE_DATE;
        public static final String COLUMN_NAME_FULL_MODIFICATION_DATE = fullReferencePrefix + COLUMN_NAME_MODIFICATION_DATE;
        /**
         * status exists in most tables here, so a join must use this qualified form.
         */
        public static final String COLUMN_NAME_FULL_STATUS = fullReferencePrefix + COLUMN_NAME_STATUS;
        /**
         * record_id also appears in cardiolyse. Use the qualified form whenever both are joined
         * with records.
         */
        public static final String COLUMN_NAME_FULL_RECORD_ID = fullReferencePrefix + COLUMN_NAME_RECORD_ID;
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_CREATE_DATE + " DESC";
    }

    /**
     * Cardiolyse table contract
     */
    public static final class Cardiolyse implements BaseColumns {
        // This class cannot be instantiated
        private Cardiolyse() {
        }

        /**
         * Paths
         */
        private static final String PATH_CARDIOLYSE = "/cardiolyse";
        /**
         * Same trailing-slash id scheme. Segment 1 holds the row id.
         */
        private static final String PATH_CARDIOLYSE_ID = "/cardiolyse/";

        /*
         * URI definitions
         */

        public static final String TABLE_NAME = "cardiolyse";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_CARDIOLYSE);

        /**
         * The content URI base for a single record. Callers must
         * append a numeric record id to this Uri to retrieve a record
         */
        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse(SCHEME + AUTHORITY + PATH_CARDIOLYSE_ID);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.dalvevan.archive.cardiolyse";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalvevan.archive.cardiolyse";

        /*
         * Column definitions
         */

        // Index of ID in path
        public final static int ID_PATH_POSITION = 1;

        /**
         * DB record created date.
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_CREATE_DATE = "created";

        /**
         * DB record modify. Updates by SQL trigger
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";

        /**
         * DB record status
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_STATUS = "status";

        /**
         * Foreign reference to Records._ID
         * DB field type: Integer
         */
        public static final String COLUMN_NAME_RECORD_ID = "record_id";

        /**
         * Foreign reference to pipeline ID
         * DB field type: String
         */
        public static final String COLUMN_NAME_CARDIOLYSE_ID = "cardiolyse_id";

        /**
         * Field
         * DB field type: String
         */
        public static final String COLUMN_NAME_RESULT_JSON = "result_json";

        /**
         * Field
         * DB field type: String
         */
        public static final String COLUMN_NAME_RESULT_GPIMX_JSON = "result_gpimx_json";

        // Full references - DO NOT REMOVE next rows:
        private static final String fullReferencePrefix = TABLE_NAME + ".";
        public static final String COLUMN_NAME_FULL_ID = fullReferencePrefix + _ID;
        public static final String COLUMN_NAME_FULL_CREATE_DATE = fullReferencePrefix + COLUMN_NAME_CREATE_DATE;
        public static final String COLUMN_NAME_FULL_MODIFICATION_DATE = fullReferencePrefix + COLUMN_NAME_MODIFICATION_DATE;
        public static final String COLUMN_NAME_FULL_STATUS = fullReferencePrefix + COLUMN_NAME_STATUS;
        /**
         * record_id also appears in ecg_parameters. Use the qualified form whenever both are
         * joined with records.
         */
        public static final String COLUMN_NAME_FULL_RECORD_ID = fullReferencePrefix + COLUMN_NAME_RECORD_ID;
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_CREATE_DATE + " DESC";
    }
}
