/*
 * Converts a pair of optional nested messages to and from protobuf wire format: a DeviceInfo2 in
 * field 1 and a SampleConfig in field 2. A null reference means the field is absent. writeTo and
 * computeSerializedSize apply the same null checks, so the computed size matches the bytes
 * written. mergeFrom reads tags until the input ends and fills the same two fields.
 */
package app.telemetry;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

public final class ConfigEnvelope extends com.google.protobuf.nano.MessageNano {
    public DeviceInfo2 info;
    public SampleConfig config;

    public ConfigEnvelope() {
        clear();
    }

    /**
     * Marks the cached size as not yet computed, so the next size query recomputes it instead of
     * reusing a stale total.
     */
    public ConfigEnvelope clear() {
        this.info = null;
        this.config = null;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        // Fields are written in ascending field-number order, and a null field adds no bytes.
        if (this.info != null) {
            output.writeMessage(1, this.info);
        }
        if (this.config != null) {
            output.writeMessage(2, this.config);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.info != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.info);
        }
        if (this.config != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.config);
        }
        return size;
    }

    @Override
    public ConfigEnvelope mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            if (tag != 0) {
                switch (tag) {
                    case 10:
                        // If field 1 appears again, it merges into the existing DeviceInfo2
                        // instead of replacing it, so later occurrences only overwrite the members
                        // they carry.
                        if (this.info == null) {
                            this.info = new DeviceInfo2();
                        }
                        input.readMessage(this.info);
                        break;
                    case 18:
                        if (this.config == null) {
                            this.config = new SampleConfig();
                        }
                        input.readMessage(this.config);
                        break;
                    default:
                        // Tags with unrecognized fields are skipped. parseUnknownField returns
                        // false only for an end-group tag, and that ends parsing of this message.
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
