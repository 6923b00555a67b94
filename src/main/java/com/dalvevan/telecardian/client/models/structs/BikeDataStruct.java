/*
 * Maps the bike readings onto a fixed binary record. read decodes the fields from the BinaryRecord
 * buffer and write encodes them back in the same order, so a written record reads back field for
 * field. getSize reports SIZE to BinaryRecord.
 */
package com.dalvevan.telecardian.client.models.structs;

import com.dalvevan.utils.BinaryRecord;

public class BikeDataStruct extends BinaryRecord {

    public int mTime;
    public int mPulse;
    public int mPedalRpm;
    public int mSpeed;
    public int mDistance;
    public int mDestPower;
    public int mEnergy;
    public int mRealPower;
    public int mStep;

    @Override
    protected void read() {
        // The order of these calls is the wire order and must match write exactly; the declaration
        // order of the fields plays no part.
        mTime = readRawLittleEndian16();
        mPulse = readRawLittleEndian16();
        mPedalRpm = readRawU8();
        mSpeed = readRawLittleEndian16();
        mDistance = readRawLittleEndian16();
        mDestPower = readRawLittleEndian16();
        mEnergy = readRawLittleEndian16();
        mRealPower = readRawLittleEndian16();
        mStep = readRawS8();
    }

    @Override
    protected void write() {
        writeRawLittleEndian16(mTime);
        writeRawLittleEndian16(mPulse);
        writeRawU8(mPedalRpm);
        writeRawLittleEndian16(mSpeed);
        writeRawLittleEndian16(mDistance);
        writeRawLittleEndian16(mDestPower);
        writeRawLittleEndian16(mEnergy);
        writeRawLittleEndian16(mRealPower);
        writeRawS8(mStep);
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    /**
     * 2 * 5 + 4 + 2 = 16, the same total as the seven 16-bit fields and two 8-bit fields that read
     * and write move.
     */
    public static final int SIZE = 2 * 5 + 4 + 2;
}
