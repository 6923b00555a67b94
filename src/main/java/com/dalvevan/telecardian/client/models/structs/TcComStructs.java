/*
 * Gathers the numeric command codes, packet type codes and header constants of the recorder
 * protocol, together with nested BinaryRecord subclasses that each describe one fixed sequence of
 * binary fields. Every record lists its fields once in read() and again in the same order in
 * write(), so the two methods mirror each other and a field moved in one must move in the other.
 * Multi-byte integers are little-endian, and text is either a fixed-width ANSI field or a UTF
 * string whose width is not passed in. Fixed records return a SIZE constant summed from their
 * field widths, while the two records holding UTF strings compute their size from the current
 * string values.
 */
package com.dalvevan.telecardian.client.models.structs;

import com.dalvevan.utils.BinaryRecord;

import java.util.Date;

/**
 * Holds only static members, and the nested records are static classes, so they are created
 * without any instance of this outer class.
 */
public class TcComStructs {

    // TcCommands

    public final static int COMMAND_RECORDING_STATE = 0x50;
    /**
     * Command codes lie between 0x50 and 0x7B, apart from COMMAND_DELETE_HOLTER_FILE and
     * COMMAND_FILE_N_INFO at 0xCC and 0xC8; no command value equals any TYPE_ value below.
     */
    public final static int COMMAND_ECG_PARAM = 0x51;
    public final static int COMMAND_DOCTOR_INFO = 0x52;
    public final static int COMMAND_PATIENT_INFO = 0x53;
    public final static int COMMAND_INV_PARAM = 0x54;
    public final static int COMMAND_FILE_SYSTEM_INFO = 0x55;
    public final static int COMMAND_LAST_FILE_INFO = 0x56;
    /**
     * 0x57 is not assigned, and 0x59 is declared after 0x5A, so code that looks these values up
     * must not assume they are dense or sorted.
     */
    public final static int COMMAND_DELETE_FILE = 0x58;
    public final static int COMMAND_DELETE_ALL_FILES = 0x5A;
    public final static int COMMAND_FILES_LIST = 0x59;
    public final static int COMMAND_HOLTER_PARAM = 0x5B;
    public final static int COMMAND_STOP_RECORDING = 0x5C;
    /**
     * These two codes fall inside the 0xC0 to 0xCB span used by the TYPE_ constants, but neither
     * matches one of them.
     */
    public final static int COMMAND_DELETE_HOLTER_FILE = 0xCC;
    public final static int COMMAND_FILE_N_INFO = 0xC8;

    public final static int COMMAND_INFO = 0x69;
    public final static int COMMAND_BATTERY_INFO = 0x6A;
    public final static int COMMAND_GET_CONFIGURATION = 0x6B;
    public final static int COMMAND_GET_OPERATION_MODE = 0x6C;
    public final static int COMMAND_START_BOOTLOADER = 0x73;
    public final static int COMMAND_END_BOOTLOADER = 0x71;
    public final static int COMMAND_POWER_OFF = 0x7B;
    public final static int COMMAND_START_ECG_BOOTLOADER = 0x79;

    public final static int COMMAND_START_FW0 = 0x76;
    public final static int COMMAND_START_FW1 = 0x77;

    // start codes
    public final static int START_CODE_HOLTER = 4;

    // HostCodes
    public final static int HEADER_CLASS = 42;
    /**
     * HEADER_CLASS above and this version are one-byte values, the same width PcePacketHeaderRec
     * gives mClass and mHeaderVer, so each must stay at or below 0xFF.
     */
    public final static int HEADER_CURRENT_VERSION = 0x01;
    /**
     * Type codes are distinct one-byte values, and TYPE_COMMAND at 0x1A is the only one below
     * 0xA5.
     */
    public final static int TYPE_COMMAND = 0x1A;
    public final static int TYPE_RECORDER_INFO = 0xA5;
    public final static int TYPE_BATTERY_INFO = 0xA6;
    public final static int TYPE_CONFIGURATION = 0xA7;
    public final static int TYPE_EVENT = 0xA8;

    public final static int TYPE_DATA = 0xAE;
    public final static int TYPE_OPERATION_MODE = 0xAF;

    public final static int TYPE_MODULE_DATA_RQ = 0xB1;
    public final static int TYPE_MODULE_DATA_RS = 0xB2;
    public final static int TYPE_RES_CODE_RS = 0xB3;

    public final static int TYPE_ECG_PARAM = 0xC1;
    public final static int TYPE_DOCTOR_INFO = 0xC2;
    public final static int TYPE_PATIENT_INFO = 0xC3;
    public final static int TYPE_INV_PARAM = 0xC4;
    public final static int TYPE_FILE_SYSTEM_INFO = 0xC5;
    /**
     * 0xC0 is declared after 0xC5, and 0xC8 is skipped in this block, so declaration order is not
     * numeric order.
     */
    public final static int TYPE_RECORDING_STATE = 0xC0;
    public final static int TYPE_FILE_DATA_REQUEST = 0xC6;

    public final static int TYPE_START_RECORD = 0xC9;
    public final static int TYPE_FILE_LIST = 0xC7;
    public final static int TYPE_HOLTER_PARAM = 0xCA;
    public final static int TYPE_FILE_INFO = 0xAB;


    public final static int TYPE_FILE_DATA = 0xAC;

    public final static int TYPE_HOLTER_FILE_INFO = 0xCB;

    /**
     * Given in decimal while most codes here are hex; 17 equals 0x11 when compared with a byte
     * value.
     */
    public final static int RES_CODE_OK = 17;
    public final static int MODULE_CODE_ECG = 2;

    /**
     * 1000 fits in two bytes, the width of the 16-bit fields such as
     * ModuleDataHeaderRqRec.mReadTimeout.
     */
    public final static int MODULE_DATA_TIMEOUT = 1000;

    public final static int PACKED_HEADER_SIGN = 0x10;


    // Reconstruction methods

    public final static int RECONSTRUCTION_METHOD_DIRECT = 0;
    public final static int RECONSTRUCTION_METHOD_III_AV_DROP = 1;
    public final static int RECONSTRUCTION_METHOD_ADPCM = 2;


    /**
     * Thirteen bytes: a 16-bit frequency, a cable byte, a 32-bit filter code, a 32-bit duration, a
     * boolean flag and a method byte. The wire order differs from the field declarations, because
     * mCableType and mFilterCode come before mRecordDuration, so read() and write(), not the field
     * list, define the format.
     */
    public static class EcgParamsRec extends BinaryRecord {

        /**
         * 2 + 1 + 4 + 4 + 1 + 1 = 13, one term per read call in order; a field added to read() and
         * write() must also be added here, or getSize() stops matching the bytes handled.
         */
        public static final int SIZE = 2 + 1 + 4 + 4 + 1 + 1; //= 13;
        public int mMeasFreq;
        public int mRecordDuration;
        public int mCableType;
        public boolean mElectrodeControlEnable;
        public int mFilterCode;
        public int mReconstructionMethod;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            // Low byte first, so the bytes 0xF4 0x01 give 500.
            mMeasFreq = readRawLittleEndian16();
            mCableType = readRawU8();
            // The (int) cast keeps the low 32 bits, so a field value of 0x80000000 or more arrives
            // as a negative int.
            mFilterCode = (int) readRawLittleEndian32();
            mRecordDuration = (int) readRawLittleEndian32();
            // readBoolean takes one byte, the fifth term of SIZE.
            mElectrodeControlEnable = readBoolean();
            mReconstructionMethod = readRawU8();
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(mMeasFreq);
            writeRawU8(mCableType);
            writeRawLittleEndian32(mFilterCode);
            writeRawLittleEndian32(mRecordDuration);
            writeBoolean(mElectrodeControlEnable);
            writeRawU8(mReconstructionMethod);
        }
    }

    /**
     * Twelve bytes: a 7-byte date-time, a 32-bit duration and a one-byte start code.
     */
    public static class RecordingStateRec extends BinaryRecord {

        /**
         * The 7 counts the date-time handled by readDateTimeSec and writeDateTimeSec; every record
         * here that uses them counts the same 7 bytes.
         */
        public static final int SIZE = 7 + 4 + 1; //= 12;
        public Date startTime;
        public int duration;
        public int startCode;


        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            startTime = readDateTimeSec();
            duration = (int) readRawLittleEndian32();
            startCode = readRawU8();
        }

        @Override
        protected void write() {
            writeDateTimeSec(startTime);
            writeRawLittleEndian32(duration);
            writeRawU8(startCode);
        }
    }

    /**
     * Same first five fields, in the same wire order, as EcgParamsRec, with mInvDuration in the
     * duration slot and no trailing method byte, so its 12 bytes are EcgParamsRec's 13 minus one.
     */
    public static class HolterParamsRec extends BinaryRecord {

        public static final int SIZE = 2 + 1 + 4 + 4 + 1;// = 12;
        public int mMeasFreq;
        public int mInvDuration;
        public int mCableType;
        public boolean mElectrodeControlEnable;
        public int mFilterCode;


        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mMeasFreq = readRawLittleEndian16();
            mCableType = readRawU8();
            mFilterCode = (int) readRawLittleEndian32();
            mInvDuration = (int) readRawLittleEndian32();
            mElectrodeControlEnable = readBoolean();
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(mMeasFreq);
            writeRawU8(mCableType);
            writeRawLittleEndian32(mFilterCode);
            writeRawLittleEndian32(mInvDuration);
            writeBoolean(mElectrodeControlEnable);
        }
    }

    /**
     * Twenty bytes in which mScreenOffTime is the only 16-bit field, and the four passive-period
     * values take one byte each.
     */
    public static class ConfigurationRec extends BinaryRecord {

        public static final int SIZE = 7 + 2 + 1 + 1 + 1 + 2 + 1 + 4 + 1; //= 20;
        public Date mDateTime;
        public String mLangCode;
        public int mBeep;
        public int mShutdownTimer;
        public int mShutdownTimerActive;
        public int mScreenOffTime;
        public int mSoundVolume;
        public int mPassiveStartHour;
        public int mPassiveStartMin;
        public int mPassiveEndHour;
        public int mPassiveEndMin;
        public boolean mBeepPassive;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mDateTime = readDateTimeSec();
            // Exactly two bytes are counted for the language code in SIZE, which keeps every later
            // offset fixed whatever the string holds.
            mLangCode = readAnsiString(2);
            mBeep = readRawU8();
            mShutdownTimer = readRawU8();
            mShutdownTimerActive = readRawU8();
            // Starts at offset 12, after 7 + 2 + 1 + 1 + 1 bytes, and takes offsets 12 and 13.
            mScreenOffTime = readRawLittleEndian16();
            mSoundVolume = readRawU8();
            mPassiveStartHour = readRawU8(mPassiveStartHour);
            mPassiveStartMin = readRawU8(mPassiveStartMin);
            mPassiveEndHour = readRawU8(mPassiveEndHour);
            mPassiveEndMin = readRawU8(mPassiveEndMin);
            mBeepPassive = readBoolean();
        }

        @Override
        protected void write() {
            writeDateTimeSec(mDateTime);
            writeAnsiString(mLangCode, 2);
            writeRawU8(mBeep);
            writeRawU8(mShutdownTimer);
            writeRawU8(mShutdownTimerActive);
            writeRawLittleEndian16(mScreenOffTime);
            writeRawU8(mSoundVolume);
            // Passive start hour, start minute, end hour and end minute take offsets 15 to 18, the
            // 4 term in SIZE.
            writeRawU8(mPassiveStartHour);
            writeRawU8(mPassiveStartMin);
            writeRawU8(mPassiveEndHour);
            writeRawU8(mPassiveEndMin);
            // The last byte, at offset 19, completes the 20-byte record.
            writeBoolean(mBeepPassive);
        }
    }

    /**
     * Twenty bytes: two 64-bit sizes stored in long fields and a 32-bit file count.
     */
    public static class FileSystemInfoRec extends BinaryRecord {

        public static final int SIZE = 8 + 8 + 4;//  = 20;
        public long mCapacity;
        public long mFreeSpace;
        public int mFilesCount;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mCapacity = readRawLittleEndian64();
            mFreeSpace = readRawLittleEndian64();
            // The (int) cast keeps the low 32 bits of the count.
            mFilesCount = (int) readRawLittleEndian32();
        }

        @Override
        protected void write() {
            writeRawLittleEndian64(mCapacity);
            writeRawLittleEndian64(mFreeSpace);
            writeRawLittleEndian32(mFilesCount);
        }
    }

    /**
     * Forty-three bytes: a 32-byte ANSI name, a 32-bit size and a 7-byte date-time, so the size
     * always starts at offset 32 and the time at offset 36.
     */
    public static class FileInfoRec extends BinaryRecord {

        public static final int SIZE = 32 + 4 + 7;//  = 43;
        public String mFileName;
        public int mFileSize;
        public Date mFileTime;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mFileName = readAnsiString(32);
            // Cast to int, so a size of 0x80000000 bytes or more arrives negative.
            mFileSize = (int) readRawLittleEndian32();
            mFileTime = readDateTimeSec();
        }

        @Override
        protected void write() {
            writeAnsiString(mFileName, 32);
            writeRawLittleEndian32(mFileSize);
            writeDateTimeSec(mFileTime);
        }
    }

    /**
     * Seven bytes: mSign, mHeaderVer, a 16-bit mSize at offsets 2 and 3, then mDataOffset, mClass
     * and mHeaderCrc, each one byte.
     */
    public static class PcePacketHeaderRec extends BinaryRecord {

        public static final int SIZE = 1 + 1 + 2 + 1 + 1 + 1;//  = 7;
        public int mSign;
        public int mHeaderVer;
        public int mSize;
        public int mDataOffset;
        public int mClass;
        public int mHeaderCrc;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mSign = readRawU8();
            mHeaderVer = readRawU8();
            // Low byte first, so an mSize of 300 is carried as 0x2C 0x01.
            mSize = readRawLittleEndian16();
            mDataOffset = readRawU8();
            mClass = readRawU8();
            // Neither read() nor write() computes or checks mHeaderCrc; the record carries
            // whatever value the field holds.
            mHeaderCrc = readRawU8();
        }

        @Override
        protected void write() {
            writeRawU8(mSign);
            writeRawU8(mHeaderVer);
            writeRawLittleEndian16(mSize);
            writeRawU8(mDataOffset);
            writeRawU8(mClass);
            writeRawU8(mHeaderCrc);
        }
    }

    /**
     * Two bytes, type first and code second.
     */
    public static class CodeRec extends BinaryRecord {

        public static final int SIZE = 1 + 1;//  = 2;

        public int mType;
        public int mCode;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mType = readRawU8();
            mCode = readRawU8();
        }

        @Override
        protected void write() {
            writeRawU8(mType);
            writeRawU8(mCode);
        }
    }

    /**
     * Fifty bytes. mSerial is assigned without the (int) cast used on the other 32-bit fields, so
     * it keeps the full long returned by readRawLittleEndian32.
     */
    public static class RecInfoRec extends BinaryRecord {

        /**
         * 32 + 2 + 1 + 4 + 2 + 1 + 4 + 2 + 1 + 1 = 50; the second 4 is mManufDate, which uses the
         * 4-byte date, not the 7-byte date-time.
         */
        public static final int SIZE = 32 + 2 + 1 + 4 + 2 + 1 + 4 + 2 + 1 + 1;//  = 50;
        public String mName;
        public int mModel;
        public int mModification;
        public long mSerial;
        public int mFwVersion;
        public int mProtocolVersion;
        public Date mManufDate;
        public int mFwEcgModuleVersion;
        public int mEcgModuleProtoVersion;
        public int mManufacturer;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mName = readAnsiString(32);
            mModel = readRawLittleEndian16();
            mModification = readRawU8();
            mSerial = readRawLittleEndian32();
            mFwVersion = readRawLittleEndian16();
            mProtocolVersion = readRawU8();
            // readDate is not readDateTimeSec; using the other one would shift every later field
            // by 7 - 4 = 3 bytes.
            mManufDate = readDate();
            mFwEcgModuleVersion = readRawLittleEndian16();
            mEcgModuleProtoVersion = readRawU8();
            mManufacturer = readRawU8();
        }

        @Override
        protected void write() {
            writeAnsiString(mName, 32);
            writeRawLittleEndian16(mModel);
            writeRawU8(mModification);
            writeRawLittleEndian32(mSerial);
            writeRawLittleEndian16(mFwVersion);
            writeRawU8(mProtocolVersion);
            writeDate(mManufDate);
            writeRawLittleEndian16(mFwEcgModuleVersion);
            writeRawU8(mEcgModuleProtoVersion);
            writeRawU8(mManufacturer);
        }
    }

    /**
     * Four bytes: a 16-bit voltage, then charge and status bytes.
     */
    public static class BatteryRec extends BinaryRecord {

        public static final int SIZE = 2 + 1 + 1;// = 4;

        public int mVoltage;
        public int mCharged;
        public int mBatteryStatus;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            // Low byte first, so the bytes 0x10 0x0E give 3600.
            mVoltage = readRawLittleEndian16();
            mCharged = readRawU8();
            mBatteryStatus = readRawU8();
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(mVoltage);
            writeRawU8(mCharged);
            writeRawU8(mBatteryStatus);
        }
    }

    /**
     * Fifty-four bytes in which each enable flag is a one-byte boolean placed directly before its
     * value. The tachy and brady thresholds are 16-bit, while the arrhythmia, pause and no-signal
     * values are single bytes, so widening any of them changes every later offset and SIZE.
     */
    public static class InvParamRec extends BinaryRecord {

        /**
         * 7 + 4 + 2 + 1 + 24 + 1 + 2 + 1 + 2 + 1 + 2 + 1 + 1 + 1 + 1 + 1 + 1 + 1 = 54, where the
         * 24 is the schedule table.
         */
        public static final int SIZE = 7 + 4 + 2 + 1 + 24 + 1 + 2 + 1 + 2 + 1 + 2 + 1 + 1 + 1 + 1 + 1 + 1 + 1; //= 54;
        public Date mInvStartDate;            // дата и время начала записи
        public int mInvDuration;             // длительность вариабельности ритма сердца в часах
        public int mPreliminaryDuration;    // предварительная запись
        public boolean mScheduleEnable;         // Флаг разрешения расписания работы ЭКГ-приставки
        /**
         * write() passes this array as it stands to writeBytes, so it should stay 24 bytes long to
         * match the 24 counted in SIZE.
         */
        public byte[] mScheduleTable = new byte[24];    // Расписание работы ЭКГ-приставки
        public boolean mAlarmsEnable;            // Флаг учета сигналов тревог
        public int mGuardInterval;            // Сторожевой интервал в секундах

        // Количество идущих подряд интервалов R-R, у кого продолжительность оказалась меньше сторожевого
        public boolean mTachyEnable;        // Флаг разрешения обработки тахисистол
        public int mTachyThreshold;        // Тахисистом
        public boolean mBradyEnable;        // Флаг разрешения обраSиботки брадисистол
        public int mBradyThreshold;        // Брадисистом
        public boolean mArrhythmiaEnable;       // Флаг разрешения обработки нерегулярности ритма, ms
        public int mArrhythmiaThreshold;       // Нерегулярность ритма
        public boolean mPauseEnable;            // Флаг разрешения обработки пауз
        public int mPauseMax;                // Пауза
        public int mPauseMin;                // Постпаузальный интервал
        public boolean mNoSignalEnable;         // Флаг разрешения обработки отсутствия сигнала ЭКГ
        public int mNoSignalThreshold;     // Отсутствие сигнала ЭКГ

        @Override
        protected void read() {
            mInvStartDate = readDateTimeSec();
            mInvDuration = (int) readRawLittleEndian32();
            mPreliminaryDuration = readRawLittleEndian16();
            mScheduleEnable = readBoolean();
            // read() replaces the array with the one returned by readBytes(24).
            mScheduleTable = readBytes(24);
            mAlarmsEnable = readBoolean();
            mGuardInterval = readRawLittleEndian16();
            mTachyEnable = readBoolean();
            mTachyThreshold = readRawLittleEndian16();
            mBradyEnable = readBoolean();
            mBradyThreshold = readRawLittleEndian16();
            mArrhythmiaEnable = readBoolean();
            // One byte only, although the tachy and brady thresholds before it take two.
            mArrhythmiaThreshold = readRawU8();
            mPauseEnable = readBoolean();
            mPauseMax = readRawU8();
            // Two consecutive bytes, maximum first and minimum second.
            mPauseMin = readRawU8();
            mNoSignalEnable = readBoolean();
            mNoSignalThreshold = readRawU8();

        }

        @Override
        protected void write() {
            writeDateTimeSec(mInvStartDate);
            writeRawLittleEndian32(mInvDuration);
            writeRawLittleEndian16(mPreliminaryDuration);
            writeBoolean(mScheduleEnable);
            writeBytes(mScheduleTable);
            writeBoolean(mAlarmsEnable);
            writeRawLittleEndian16(mGuardInterval);
            writeBoolean(mTachyEnable);
            writeRawLittleEndian16(mTachyThreshold);
            writeBoolean(mBradyEnable);
            writeRawLittleEndian16(mBradyThreshold);
            writeBoolean(mArrhythmiaEnable);
            writeRawU8(mArrhythmiaThreshold);
            writeBoolean(mPauseEnable);
            writeRawU8(mPauseMax);
            writeRawU8(mPauseMin);
            writeBoolean(mNoSignalEnable);
            writeRawU8(mNoSignalThreshold);
        }

        @Override
        public int getSize() {
            return SIZE;
        }
    }

    /**
     * Variable-length record: a 4-byte date, a gender byte, 16-bit height and weight, then seven
     * UTF strings in a fixed order. Its size is not a constant but changes whenever a string field
     * changes.
     */
    public static class PatientInfoRec extends BinaryRecord {

        public Date mBirthdate;
        public int mGender;
        public int mHeight;
        public int mWeight;
        public String mName;
        public String mNote;
        public String mIdCode;
        public String mAddress;
        public String mPhone;
        public String mExtra;
        public String mEmail;

        @Override
        protected void read() {
            mBirthdate = readDate();
            mGender = readRawU8();
            mHeight = readRawLittleEndian16();
            mWeight = readRawLittleEndian16();
            // readUTFString takes no width, unlike readAnsiString, so each string's length comes
            // from the data itself, and the strings must be read in the exact order write() uses.
            mName = readUTFString();
            mNote = readUTFString();
            mIdCode = readUTFString();
            mAddress = readUTFString();
            mPhone = readUTFString();
            mExtra = readUTFString();
            mEmail = readUTFString();
        }

        @Override
        protected void write() {
            writeDate(mBirthdate);
            writeRawU8(mGender);
            writeRawLittleEndian16(mHeight);
            writeRawLittleEndian16(mWeight);
            writeUTFString(mName);
            writeUTFString(mNote);
            writeUTFString(mIdCode);
            writeUTFString(mAddress);
            writeUTFString(mPhone);
            writeUTFString(mExtra);
            writeUTFString(mEmail);
        }

        @Override
        public int getSize() {
            // 4 + 1 + 2 + 2 = 9 fixed bytes, plus one sizeUTFString term for each of the seven
            // strings written.
            return 4 + 1 + 2 + 2 +
                    sizeUTFString(mName) + sizeUTFString(mNote) + sizeUTFString(mIdCode) +
                    sizeUTFString(mAddress) + sizeUTFString(mPhone) + sizeUTFString(mExtra) + sizeUTFString(mEmail);
        }
    }

    /**
     * Five UTF strings and no fixed part, so its size is only the sum of the five sizeUTFString
     * terms.
     */
    public static class DoctorInfoRec extends BinaryRecord {

        public String mDoctorName;
        public String mOrganization;
        public String mOrganisationAddress;
        public String mOrganisationPhone;
        public String mOrganisationEmail;

        @Override
        protected void read() {
            mDoctorName = readUTFString();
            mOrganization = readUTFString();
            mOrganisationAddress = readUTFString();
            mOrganisationPhone = readUTFString();
            mOrganisationEmail = readUTFString();
        }

        @Override
        protected void write() {
            writeUTFString(mDoctorName);
            writeUTFString(mOrganization);
            writeUTFString(mOrganisationAddress);
            writeUTFString(mOrganisationPhone);
            writeUTFString(mOrganisationEmail);
        }

        @Override
        public int getSize() {
            return sizeUTFString(mDoctorName)
                    + sizeUTFString(mOrganization)
                    + sizeUTFString(mOrganisationAddress)
                    + sizeUTFString(mOrganisationPhone)
                    + sizeUTFString(mOrganisationEmail);
        }
    }

    /**
     * Forty bytes: a 32-byte ANSI file name, then a 32-bit offset and a 32-bit data size, both
     * cast to int on read.
     */
    public static class FileDataRequestRec extends BinaryRecord {

        public static final int SIZE = 32 + 4 + 4;
        public String mFileName;
        public int mFileOffset;
        public int mDataSize;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mFileName = readAnsiString(32);
            mFileOffset = (int) readRawLittleEndian32();
            mDataSize = (int) readRawLittleEndian32();
        }

        @Override
        protected void write() {
            writeAnsiString(mFileName, 32);
            writeRawLittleEndian32(mFileOffset);
            writeRawLittleEndian32(mDataSize);
        }
    }

    /**
     * Ten-byte entry: a 24-bit file size and a 7-byte date-time, with no name field.
     */
    public static class FileInfoListRec extends BinaryRecord {

        public static final int SIZE = 3 + 7;
        public int mFileSize;
        public Date mFileTime;

        @Override
        public int getSize() {
            // Returns the literal 10 rather than SIZE; both equal 3 + 7.
            return 10;
        }

        @Override
        protected void read() {
            // Three bytes, low first, so 0x00 0x00 0x01 gives 65536 and the largest size is
            // 16,777,215.
            mFileSize = readRawLittleEndian24();
            mFileTime = readDateTimeSec();
        }

        @Override
        protected void write() {
            // A value above 16,777,215 does not fit the three bytes this writes.
            writeRawLittleEndian24(mFileSize);
            writeDateTimeSec(mFileTime);
        }
    }

    /**
     * 2057 bytes: a type byte, a 32-bit position, a 32-bit size, then a fixed 2048-byte data area
     * that is read and written whole whatever mSize holds.
     */
    public static class FileDataRec extends BinaryRecord {

        /**
         * 1 + 4 + 4 + 2048 = 2057.
         */
        public static final int SIZE = 1 + 4 + 4 + 2048;
        /**
         * write() passes this array to writeBytes as it stands, so it should stay 2048 bytes long
         * to match SIZE.
         */
        public byte[] mData = new byte[2048];
        public int mType;
        public int mPos;    //Смещение
        public int mSize;    //Размер записываемого блока данных

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mType = readRawU8();
            mPos = (int) readRawLittleEndian32();
            mSize = (int) readRawLittleEndian32();
            // read() replaces mData with the array returned by readBytes(2048).
            mData = readBytes(2048);
        }

        @Override
        protected void write() {
            writeRawU8(mType);
            writeRawLittleEndian32(mPos);
            writeRawLittleEndian32(mSize);
            writeBytes(mData);
        }
    }

    /**
     * Seven bytes: type, module code and flags bytes, then the 16-bit mDataToRead and
     * mReadTimeout.
     */
    public static class ModuleDataHeaderRqRec extends BinaryRecord {

        public static final int SIZE = 1 + 1 + 1 + 2 + 2;

        public int mType;
        public int mModuleCode;
        public int mFlags;
        public int mDataToRead;
        public int mReadTimeout;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mType = readRawU8();
            mModuleCode = readRawU8();
            mFlags = readRawU8();
            // Two bytes each, so values above 0xFFFF cannot be carried.
            mDataToRead = readRawLittleEndian16();
            mReadTimeout = readRawLittleEndian16();
        }

        @Override
        protected void write() {
            writeRawU8(mType);
            writeRawU8(mModuleCode);
            writeRawU8(mFlags);
            writeRawLittleEndian16(mDataToRead);
            writeRawLittleEndian16(mReadTimeout);
        }
    }

    /**
     * Three bytes: the same first three fields as ModuleDataHeaderRqRec, without the two 16-bit
     * values.
     */
    public static class ModuleDataHeaderRsRec extends BinaryRecord {

        public static final int SIZE = 1 + 1 + 1;

        public int mType;
        public int mModuleCode;
        public int mFlags;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mType = readRawU8();
            mModuleCode = readRawU8();
            mFlags = readRawU8();
        }

        @Override
        protected void write() {
            writeRawU8(mType);
            writeRawU8(mModuleCode);
            writeRawU8(mFlags);
        }
    }

}
