/*
 * Holds six scalar fields that describe a device and converts them to and from protobuf wire
 * format: int32 values in fields 1 and 4, and strings in fields 2, 3, 5 and 6. Zero and the empty
 * string are the defaults. writeTo omits them and computeSerializedSize does not count them, so a
 * freshly cleared instance serializes to nothing. mergeFrom overwrites each field it reads, so the
 * last occurrence wins, and it filters field 1 against a fixed set of accepted values.
 */
package app.telemetry;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

public final class DeviceInfo2 extends com.google.protobuf.nano.MessageNano {
    public int type;
    public String name;
    public String label;
    public int code;
    public String tag;
    public String description;

    public DeviceInfo2() {
        clear();
    }

    /**
     * Resets every field to its wire default and marks the cached size as not yet computed.
     */
    public DeviceInfo2 clear() {
        this.type = 0;
        this.name = "";
        this.label = "";
        this.code = 0;
        this.tag = "";
        this.description = "";
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        if (this.type != 0) {
            output.writeInt32(1, this.type);
        }
        // The strings must not be null here or in computeSerializedSize, because both call equals
        // on them. clear stores empty strings and mergeFrom stores the results of readString.
        if (!this.name.equals("")) {
            output.writeString(2, this.name);
        }
        if (!this.label.equals("")) {
            output.writeString(3, this.label);
        }
        if (this.code != 0) {
            output.writeInt32(4, this.code);
        }
        if (!this.tag.equals("")) {
            output.writeString(5, this.tag);
        }
        if (!this.description.equals("")) {
            output.writeString(6, this.description);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Uses the same conditions as writeTo, field by field; if the two differ, the reported
        // size stops matching the bytes written.
        if (this.type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.type);
        }
        if (!this.name.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.name);
        }
        if (!this.label.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.label);
        }
        if (this.code != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(4, this.code);
        }
        if (!this.tag.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(5, this.tag);
        }
        if (!this.description.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, this.description);
        }
        return size;
    }

    @Override
    public DeviceInfo2 mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            if (tag != 0) {
                switch (tag) {
                    // Tag 8 is field 1 with varint wire type.
                    case 8: {
                        int value = input.readInt32();
                        // only the known enum values are accepted
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                // A value outside 0 to 7, such as 9, is read and discarded. It
                                // leaves type at whatever it held before instead of resetting it
                                // to 0.
                                this.type = value;
                                break;
                        }
                        break;
                    }
                    // Tags 18, 26, 42 and 50 are fields 2, 3, 5 and 6 with length-delimited wire
                    // type, and each read replaces the earlier string.
                    case 18:
                        this.name = input.readString();
                        break;
                    case 26:
                        this.label = input.readString();
                        break;
                    // Tag 32 is field 4. Unlike type, code accepts any int32 value.
                    case 32:
                        this.code = input.readInt32();
                        break;
                    case 42:
                        this.tag = input.readString();
                        break;
                    case 50:
                        this.description = input.readString();
                        break;
                    default:
                        // Tags with unrecognized fields are skipped; only an end-group tag stops
                        // parsing early.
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
