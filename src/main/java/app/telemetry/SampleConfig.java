/*
 * Holds four sampling settings in protobuf-nano form: an int32 level (field 1), a float scale
 * (field 2, fixed 32-bit), an int32 count that is restricted on read to 0, 1 or 2 (field 3), and a
 * bool enabled (field 4). Default values are omitted on write and from the size. mergeFrom
 * overwrites each field in the order it reads them.
 */
package app.telemetry;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

public final class SampleConfig extends com.google.protobuf.nano.MessageNano {
    public int level;
    public float scale;
    public int count;
    public boolean enabled;

    public SampleConfig() {
        clear();
    }

    public SampleConfig clear() {
        this.level = 0;
        this.scale = 0.0f;
        this.count = 0;
        this.enabled = false;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        if (this.level != 0) {
            output.writeInt32(1, this.level);
        }
        // The bit comparison means -0.0f is written, while positive zero is omitted.
        if (Float.floatToIntBits(scale) != Float.floatToIntBits(0.0f)) {
            output.writeFloat(2, scale);
        }
        if (this.count != 0) {
            output.writeInt32(3, this.count);
        }
        // false is the default and is omitted; true costs one tag byte plus one value byte.
        if (enabled) {
            output.writeBool(4, this.enabled);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.level != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.level);
        }
        if (Float.floatToIntBits(scale) != Float.floatToIntBits(0.0f)) {
            size += CodedOutputByteBufferNano.computeFloatSize(2, scale);
        }
        if (this.count != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.count);
        }
        if (enabled) {
            size += CodedOutputByteBufferNano.computeBoolSize(4, this.enabled);
        }
        return size;
    }

    @Override
    public SampleConfig mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            if (tag != 0) {
                switch (tag) {
                    case 8:
                        this.level = input.readInt32();
                        break;
                    // Tag 21 is field 2 with the fixed 32-bit wire type used for floats.
                    case 21:
                        this.scale = input.readFloat();
                        break;
                    case 24: {
                        int value = input.readInt32();
                        // only the known enum values are accepted
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                                // A count outside 0 to 2, such as 5, is read and ignored, so count
                                // keeps its previous value. writeTo does not apply this check, so
                                // a value set directly is still written.
                                this.count = value;
                                break;
                        }
                        break;
                    }
                    case 32:
                        // Tag 32 is field 4 as a varint, and readBool treats any nonzero varint as
                        // true.
                        this.enabled = input.readBool();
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
