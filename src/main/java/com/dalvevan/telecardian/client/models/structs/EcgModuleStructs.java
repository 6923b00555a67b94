/*
 * Defines the command codes, option values and binary record layouts used to exchange messages
 * with an ECG module. Each nested record extends BinaryRecord: read decodes its fields from the
 * buffer in a fixed little-endian order, write encodes them in the same order, and getSize reports
 * the byte length. CmdConfigRq nests eight ChannelCfgRec records through readRecord and
 * writeRecord, so its size includes theirs.
 */
package com.dalvevan.telecardian.client.models.structs;

import com.dalvevan.utils.BinaryRecord;

public class EcgModuleStructs {

    /**
     * SET_CONFIGURATION 1 and ACQUIRE_CTR 2 have response codes equal to the request code with
     * 0x80 set (0x81 and 0x82); the DATA_RSP codes take values from 0x83 to 0x93.
     */
    public static final int SET_CONFIGURATION = 1;
    public static final int SET_CONFIGURATION_RSP = 0x81;
    public static final int ACQUIRE_CTR = 2;
    public static final int ACQUIRE_CTR_RSP = 0x82;
    public static final int DATA_RQ = 3;
    public static final int DATA_RSP_8CH_RESP = 0x84;
    public static final int DATA_RSP_3CH = 0x85;
    public static final int DATA_RSP_3CH_RESP = 0x86;
    public static final int DATA_RSP_M4 = 0x87;
    public static final int DATA_RSP_8CH = 0x83;
    public static final int DATA_RSP_M6 = 0x89;
    public static final int DATA_RSP_M7 = 0x8a;
    public static final int DATA_RSP_M9 = 0x8c;
    public static final int DATA_RSP_M10 = 0x8d;
    public static final int DATA_RSP_M11 = 0x8e;
    public static final int DATA_RSP_M12 = 0x8f;
    public static final int DATA_RSP_M13 = 0x90;
    public static final int DATA_RSP_M14 = 0x91;
    public static final int DATA_RSP_M15 = 0x92;
    public static final int DATA_RSP_M16 = 0x93;
    /**
     * Option values repeat across groups: cHPF05, cSampleRate250 and cMainsFilter50 are all 0, and
     * cTremor25Filter and cSamplingMode3Bch5 are both 0x10. A constant therefore only has meaning
     * together with the CmdConfigRq field it is written into.
     */
    public static final int cCommandStartEcg = 1;
    public static final int cHPF05 = 0;
    public static final int cADSFilter = 0x80;
    public static final int cCommandStopEcg = 0;
    public static final int cSamplingMode8Mch = 0;
    public static final int cSampleRate250 = 0;
    public static final int cFingerFilterOn = 0;
    public static final int cTremor25Filter = 0x10;
    public static final int cSamplingMode3Bch5 = 0x10;
    public static final int cHPF01 = 1;
    public static final int cMainsFilter50 = 0;
    public static final int cFingerFilterOff = 1;
    public static final int cTremor35Filter = 0x20;
    public static final int cTremorQrsFilter = 64;
    public static final int cSampleRate500 = 1;
    public static final int cSamplingMode1Bch1 = 4;
    public static final int cSamplingMode1Bch1Resp = 5;
    public static final int cSamplingMode1Bch1Finger = 15;
    public static final int cHPF005 = 2;
    public static final int cMainsFilter60 = 1;
    public static final int cSampleRate250m = 2;
    public static final int cSamplingMode3Bch = 2;
    public static final int cMainsFilterOff = 2;
    public static final int cSamplingMode3BchResp = 3;
    public static final int cSampleRate500m = 3;
    public static final int cHPF1 = 3;
    public static final int cSamplingMode1Bch2 = 6;
    public static final int cSamplingMode2Mch = 7;
    public static final int cSamplingMode2MchResp = 8;
    public static final int cSampleRate1000m = 4;
    public static final int cSamplingMode8MchResp = 1;
    public static final int cSamplingMode2Bch = 9;
    public static final int cSamplingMode2BchResp = 10;
    public static final int cSamplingMode3Mch = 11;
    public static final int cSamplingMode3MchResp = 12;
    public static final int cSamplingMode5Mch = 13;
    public static final int cSamplingMode5MchResp = 14;

    /**
     * An 8-byte command made of an mT byte, an mCmd byte, a 16-bit mRes and a 32-bit mCrc: 1 + 1 +
     * 2 + 4 = 8.
     */
    public static class CmdRq extends BinaryRecord {
        public static final int SIZE = 8;
        public int mT;
        public int mCmd;
        public int mRes;
        /**
         * Kept as a long so that an unsigned 32-bit value fits without turning negative.
         */
        public long mCrc;

        @Override
        protected void read() {
            mT = readRawU8();
            mCmd = readRawU8();
            mRes = readRawLittleEndian16();
            mCrc = readRawLittleEndian32();
        }

        @Override
        protected void write() {
            writeRawU8(mT);
            writeRawU8(mCmd);
            writeRawLittleEndian16(mRes);
            writeRawLittleEndian32(mCrc);
        }

        @Override
        public int getSize() {
            return SIZE;
        }
    }

    //响应
    public static class CmdRsp extends BinaryRecord {
        /**
         * Same 8-byte layout and field order as CmdRq.
         */
        public static final int SIZE = 8;
        public int mT;
        public int mCmd;
        public int mRes;
        public long mCrc;

        @Override
        protected void read() {
            mT = readRawU8();
            mCmd = readRawU8();
            mRes = readRawLittleEndian16();
            mCrc = readRawLittleEndian32();
        }

        @Override
        protected void write() {
            writeRawU8(mT);
            writeRawU8(mCmd);
            writeRawLittleEndian16(mRes);
            writeRawLittleEndian32(mCrc);
        }

        @Override
        public int getSize() {
            return SIZE;
        }
    }

    //通道参数
    public static class ChannelCfgRec extends BinaryRecord {
        /**
         * One mode byte and one gain byte per channel; CmdConfigRq reads eight of these in a row,
         * which takes 16 bytes.
         */
        private static final int SIZE = 2;

        public int mChannelMode;  // byte
        public int mChannelGain;  // byte

        @Override
        protected void read() {
            mChannelMode = readRawU8();
            mChannelGain = readRawU8();
        }

        @Override
        protected void write() {
            writeRawU8(mChannelMode);
            writeRawU8(mChannelGain);
        }

        @Override
        public int getSize() {
            return SIZE;
        }
    }

    //配置请求
    public static class CmdConfigRq extends BinaryRecord {
        /**
         * Holds eight channel records, and that count is part of the 48-byte layout. An array of
         * another length would change how many bytes read and write move, while SIZE stays 48.
         */
        public ChannelCfgRec[] mChannelCfgArray = new ChannelCfgRec[8];
        public long mCrc;
        public int mFingerFilter;
        public int mHighPassFilter;
        public int mLeadsMode;
        public int mLeadsSensitivity;
        public int mMainsFilter;
        public long mPacemakerGain;
        public long mPacemakerX;
        public long mPacemakerY;
        public long mPacemakerZ;
        public int mRespirationFrequency;
        public int mRespirationGain;
        public int mRespirationPhase;
        public int mSampleRate;
        public int mSamplingMode;
        public int mT;
        public int mTremorFilter;

        /**
         * Fills every slot with a default record, so read and write hand readRecord and
         * writeRecord a real object instead of null.
         */
        public CmdConfigRq() {
            for (int i = 0; i < mChannelCfgArray.length; i++) {
                mChannelCfgArray[i] = new ChannelCfgRec();
            }
        }

        // 从缓冲区读取参数
        @Override
        protected void read() {
            // Wire order differs from field declaration order; keep read and write in step when
            // adding or moving a field.
            mT = readRawU8();
            mSamplingMode = readRawU8();
            mLeadsMode = readRawU8();
            mLeadsSensitivity = readRawU8();
            for (ChannelCfgRec cfgRec : mChannelCfgArray) {
                readRecord(cfgRec);
            }
            mSampleRate = readRawU8();
            mPacemakerX = readRawLittleEndian32();
            mPacemakerY = readRawLittleEndian32();
            mPacemakerZ = readRawLittleEndian32();
            mPacemakerGain = readRawLittleEndian32();
            mRespirationFrequency = readRawU8();
            mRespirationPhase = readRawU8();
            mRespirationGain = readRawU8();
            mHighPassFilter = readRawU8();
            mMainsFilter = readRawU8();
            mFingerFilter = readRawU8();
            mTremorFilter = readRawU8();
            mCrc = readRawLittleEndian32();
        }

        // 将参数写入缓冲区
        @Override
        protected void write() {
            writeRawU8(mT);
            writeRawU8(mSamplingMode);
            writeRawU8(mLeadsMode);
            writeRawU8(mLeadsSensitivity);
            for (ChannelCfgRec aMChannelCfgArray : mChannelCfgArray) {
                writeRecord(aMChannelCfgArray);
            }
            writeRawU8(mSampleRate);
            writeRawLittleEndian32(mPacemakerX);
            writeRawLittleEndian32(mPacemakerY);
            writeRawLittleEndian32(mPacemakerZ);
            writeRawLittleEndian32(mPacemakerGain);
            writeRawU8(mRespirationFrequency);
            writeRawU8(mRespirationPhase);
            writeRawU8(mRespirationGain);
            writeRawU8(mHighPassFilter);
            writeRawU8(mMainsFilter);
            writeRawU8(mFingerFilter);
            writeRawU8(mTremorFilter);
            writeRawLittleEndian32(mCrc);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        /**
         * 4 leading bytes + 8 × 2 channel bytes + 1 sample-rate byte + 4 × 4 pacemaker words + 7
         * respiration and filter bytes + 4 CRC bytes = 48.
         */
        public static final int SIZE = 48;
    }

    /**
     * A request of 1 + 4 + 3 + 4 = 12 bytes: mT, a 32-bit mID, three raw mRes bytes and a 32-bit
     * mCrc.
     */
    public static class EcgDataCmdRq extends BinaryRecord {
        public int mT;
        public long mID;
        /**
         * Starts as three zero bytes. read replaces this array with the three bytes it takes from
         * the buffer, and write sends whatever array is here, so it must stay three bytes long to
         * match SIZE.
         */
        public byte[] mRes = new byte[3];
        public long mCrc;

        @Override
        protected void read() {
            mT = readRawU8();
            mID = readRawLittleEndian32();
            mRes = readBytes(3);
            mCrc = readRawLittleEndian32();
        }

        @Override
        protected void write() {
            writeRawU8(mT);
            writeRawLittleEndian32(mID);
            writeBytes(mRes);
            writeRawLittleEndian32(mCrc);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public static final int SIZE = 12;
    }

    //EcgData：
    public static class EcgDataCmdRsp extends BinaryRecord {
        public static final int PACKET_SIZE = 2396;

        /**
         * 6 + 8 + 2 = 16, which matches read: 1 + 4 + 2 + 2 bytes, then five single bytes, then
         * the 16-bit mEcgDataCnt.
         */
        public static final int SIZE = 6 + 8 + 2;
        public int mT;
        public long mStartSample;
        public int mLeads;
        public int mHeartRate;
        public int mHrEventsOffset;
        public int mHrEventsCnt;
        public int mPmEventsOffset;
        public int mPmEventsCnt;
        public int mEcgDataOffset;
        public int mEcgDataCnt;

        @Override
        protected void read() {
            // Decodes only this 16-byte header; the offset and count fields are stored as read,
            // and nothing in this class follows them.
            mT = readRawU8();
            mStartSample = readRawLittleEndian32();
            mLeads = readRawLittleEndian16();
            mHeartRate = readRawLittleEndian16();
            mHrEventsOffset = readRawU8();
            mHrEventsCnt = readRawU8();
            mPmEventsOffset = readRawU8();
            mPmEventsCnt = readRawU8();
            mEcgDataOffset = readRawU8();
            mEcgDataCnt = readRawLittleEndian16();
        }

        @Override
        protected void write() {
        }

        @Override

        public int getSize() {
            return SIZE;
        }
    }

    public static class PacemakerRec extends BinaryRecord {
        public int mOffset, mPosWidth, mNegWidth, mPosAmpl, mNegAmpl;

        public static final int SIZE = 10;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {

        }

        @Override
        protected void write() {

        }
    }

 }
