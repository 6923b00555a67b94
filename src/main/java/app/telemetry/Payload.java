/*
 * Holds at most one of two messages, a MotionSample in field 1 or an EventRecord in field 2, as a
 * protobuf oneof. valueCase records which one is set (0 for none, 1 for motion, 2 for event) and
 * value holds the object. The getters return null unless the case matches, and the setters change
 * both together. writeTo, computeSerializedSize and mergeFrom all dispatch on valueCase, so each
 * cast is guarded by it.
 */
package app.telemetry;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

public final class Payload extends com.google.protobuf.nano.MessageNano {
    /**
     * Must agree with the runtime type of value: the casts in writeTo and computeSerializedSize
     * rely on case 1 holding a MotionSample and case 2 an EventRecord.
     */
    private int valueCase;
    private Object value;

    public Payload() {
        this.valueCase = 0;
        clear();
    }

    public Payload clear() {
        this.cachedSize = -1;
        clearOneof();
        return this;
    }

    public MotionSample getMotion() {
        return this.valueCase == 1 ? (MotionSample) this.value : null;
    }

    /**
     * Rejecting null keeps a nonzero valueCase from ever pairing with a missing object to
     * serialize.
     */
    public Payload setMotion(MotionSample motion) {
        if (motion == null) {
            throw new NullPointerException();
        }
        this.valueCase = 1;
        this.value = motion;
        return this;
    }

    public EventRecord getEvent() {
        return this.valueCase == 2 ? (EventRecord) this.value : null;
    }

    public Payload setEvent(EventRecord event) {
        if (event == null) {
            throw new NullPointerException();
        }
        this.valueCase = 2;
        this.value = event;
        return this;
    }

    public int getValueCase() {
        return this.valueCase;
    }

    /**
     * Case 0 makes writeTo emit nothing from the oneof and computeSerializedSize add nothing.
     */
    public Payload clearOneof() {
        this.valueCase = 0;
        this.value = null;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        if (this.valueCase == 1) {
            output.writeMessage(1, (MotionSample) this.value);
        }
        if (this.valueCase == 2) {
            output.writeMessage(2, (EventRecord) this.value);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.valueCase == 1) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, (MotionSample) this.value);
        }
        if (this.valueCase == 2) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, (EventRecord) this.value);
        }
        return size;
    }

    @Override
    public Payload mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            if (tag != 0) {
                switch (tag) {
                    case 10: {
                        // reuse the existing instance when the same oneof case is already set
                        if (this.valueCase != 1) {
                            // A field-1 entry arriving while an EventRecord is held discards it,
                            // so only the last-read message type survives.
                            this.value = new MotionSample();
                        }
                        input.readMessage((MotionSample)this.value);
                        this.valueCase = 1;
                        continue;
                    }
                    case 18: {
                        // Reading field 2 after field 1 works the same way: the MotionSample is
                        // dropped and a fresh EventRecord takes its place.
                        if (this.valueCase != 2) {
                            this.value = new EventRecord();
                        }
                        input.readMessage((EventRecord)this.value);
                        this.valueCase = 2;
                        continue;
                    }
                    default: {
                        // Tags with unrecognized fields are skipped and leave the current oneof
                        // value untouched.
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        continue;
                    }
                }
            } else {
                return this;
            }
        }
    }
}
