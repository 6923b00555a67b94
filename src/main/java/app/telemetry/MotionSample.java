/*
 * Carries one motion sample in protobuf-nano form: a float weight (field 1, fixed 32-bit), three
 * int32 values (fields 2 to 4) and an int64 timestamp (field 5). Zero values are omitted on write
 * and from the size, and the two methods use identical checks. mergeFrom overwrites each field it
 * reads, so the last occurrence wins.
 */
package app.telemetry;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

public final class MotionSample extends com.google.protobuf.nano.MessageNano {
    public float weight;
    public int count;
    public int offset;
    public int limit;
    public long timestamp;

    public MotionSample() {
        clear();
    }

    public MotionSample clear() {
        this.weight = 0.0f;
        this.count = 0;
        this.offset = 0;
        this.limit = 0;
        this.timestamp = 0L;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        // Comparing bit patterns rather than values means -0.0f is written, because its bits
        // differ from those of 0.0f; only positive zero is omitted.
        if (Float.floatToIntBits(weight) != Float.floatToIntBits(0.0f)) {
            output.writeFloat(1, weight);
        }
        if (this.count != 0) {
            output.writeInt32(2, this.count);
        }
        if (this.offset != 0) {
            output.writeInt32(3, this.offset);
        }
        if (this.limit != 0) {
            output.writeInt32(4, this.limit);
        }
        if (this.timestamp != 0L) {
            output.writeInt64(5, this.timestamp);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Mirrors the bit comparison in writeTo, so a -0.0f weight is counted at its fixed 5
        // bytes, one tag byte plus four data bytes.
        if (Float.floatToIntBits(weight) != Float.floatToIntBits(0.0f)) {
            size += CodedOutputByteBufferNano.computeFloatSize(1, weight);
        }
        if (this.count != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.count);
        }
        if (this.offset != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.offset);
        }
        if (this.limit != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(4, this.limit);
        }
        if (this.timestamp != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(5, this.timestamp);
        }
        return size;
    }

    @Override
    public MotionSample mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            if (tag != 0) {
                switch (tag) {
                    // Tag 13 is field 1 with the fixed 32-bit wire type that writeFloat uses. A
                    // weight sent with any other wire type falls to the unknown-field skip.
                    case 13:
                        this.weight = input.readFloat();
                        break;
                    case 16:
                        this.count = input.readInt32();
                        break;
                    case 24:
                        this.offset = input.readInt32();
                        break;
                    case 32:
                        this.limit = input.readInt32();
                        break;
                    case 40:
                        // Tag 40 is field 5. readInt64 keeps the full 64-bit value, while fields 2
                        // to 4 arrive under varint tags 16, 24 and 32.
                        this.timestamp = input.readInt64();
                        break;
                    default:
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            } else {
                return this;
            }
        }
    }
}
