/*
 * Encodes an event as a protobuf-nano message with five fields. They are an optional GroupData
 * header (field 1), an int32 flags value (field 2), a repeated nested EventPoint list (field 3), a
 * repeated int32 code list (field 4) and an optional SampleConfig (field 5). writeTo emits both
 * lists unpacked, one tag per element, and computeSerializedSize mirrors its presence checks so
 * the total matches the written bytes. mergeFrom appends list elements to any already held and
 * merges nested messages into existing instances. It accepts field 4 in both unpacked and packed
 * form and drops codes outside a fixed set of accepted values.
 */
package app.telemetry;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

public final class EventRecord extends com.google.protobuf.nano.MessageNano {
    public GroupData header;
    public int flags;
    /**
     * writeTo and computeSerializedSize tolerate null here, but clear sets a shared zero-length
     * array instead.
     */
    public EventPoint[] points;
    public int[] codes;
    public SampleConfig settings;

    public EventRecord() {
        clear();
    }

    public EventRecord clear() {
        this.header = null;
        this.flags = 0;
        // The shared empty array avoids allocating a new zero-length array on every clear.
        // mergeFrom never writes into it and only replaces the reference.
        this.points = EventPoint.emptyArray();
        this.codes = com.google.protobuf.nano.WireFormatNano.EMPTY_INT_ARRAY;
        this.settings = null;
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        if (this.header != null) {
            output.writeMessage(1, this.header);
        }
        if (this.flags != 0) {
            output.writeInt32(2, this.flags);
        }
        if (this.points != null && this.points.length > 0) {
            for (int i = 0; i < this.points.length; i++) {
                EventPoint element = this.points[i];
                // Null slots are skipped, so an array with gaps serializes as if it were
                // compacted. computeSerializedSize skips the same slots.
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        // Each code gets its own field-4 tag, which is the unpacked form, even though mergeFrom
        // also reads packed input.
        if (this.codes != null && this.codes.length > 0) {
            for (int i = 0; i < this.codes.length; i++) {
                output.writeInt32(4, this.codes[i]);
            }
        }
        if (this.settings != null) {
            output.writeMessage(5, this.settings);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.header != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, this.header);
        }
        if (this.flags != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.flags);
        }
        if (this.points != null && this.points.length > 0) {
            for (int i = 0; i < this.points.length; i++) {
                EventPoint element = this.points[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        if (this.codes != null && this.codes.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < this.codes.length; i++) {
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.codes[i]);
            }
            size += dataSize;
            // Every code carries a one-byte tag, because field 4 with varint wire type encodes as
            // tag 32. For codes {1, 256} this gives 1 + 2 data bytes plus 2 tag bytes, 5 in all.
            size += 1 * this.codes.length;
        }
        if (this.settings != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(5, this.settings);
        }
        return size;
    }

    @Override
    public EventRecord mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            if (tag != 0) {
                switch (tag) {
                    case 10:
                        if (this.header == null) {
                            this.header = new GroupData();
                        }
                        input.readMessage(this.header);
                        break;
                    case 16:
                        this.flags = input.readInt32();
                        break;
                    case 26: {
                        // Counts how many consecutive field-3 entries follow, including the one
                        // whose tag was just read, then rewinds, so the array grows only once per
                        // run.
                        int repeatedFieldArrayLength = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int currentLength = this.points == null ? 0 : this.points.length;
                        EventPoint[] newArray = new EventPoint[currentLength + repeatedFieldArrayLength];
                        if (currentLength != 0) {
                            System.arraycopy(this.points, 0, newArray, 0, currentLength);
                        }
                        // Between elements the loop consumes the next tag, which the count
                        // guarantees is 26. For a run of three on an empty array, elements 0 and 1
                        // are read here and element 2 below.
                        while (currentLength < newArray.length - 1) {
                            newArray[currentLength] = new EventPoint();
                            input.readMessage(newArray[currentLength]);
                            input.readTag();
                            currentLength++;
                        }
                        // The final element is read without consuming the tag after it, so the
                        // outer loop reads that tag next.
                        newArray[currentLength] = new EventPoint();
                        input.readMessage(newArray[currentLength]);
                        this.points = newArray;
                        break;
                    }
                    case 32: {
                        // Tag 32 is the unpacked form of field 4. Values are buffered first
                        // because some may be filtered out, so the final length is not known yet.
                        int repeatedFieldArrayLength = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 32);
                        int[] valueBuffer = new int[repeatedFieldArrayLength];
                        int validIndex = 0;
                        for (int index = 0; index < repeatedFieldArrayLength; index++) {
                            // The outer loop already read the first value's tag, so only later
                            // iterations consume one.
                            if (index != 0) {
                                input.readTag();
                            }
                            int value = input.readInt32();
                            // unknown enum values are dropped
                            switch (value) {
                                case 0:
                                case 1:
                                case 256:
                                case 512:
                                case 1024:
                                case 2048:
                                case 4096:
                                case 8192:
                                case 16384:
                                case 32768:
                                    valueBuffer[validIndex] = value;
                                    validIndex++;
                                    break;
                            }
                        }
                        // If every value was dropped, codes keeps its previous contents.
                        if (validIndex != 0) {
                            int currentLength = this.codes == null ? 0 : this.codes.length;
                            // When nothing was dropped and no codes were held, the buffer becomes
                            // the array directly; otherwise existing codes come first. For
                            // example, empty codes and the input 1, 3, 256 give validIndex 2 of 3,
                            // so a new two-element array {1, 256} is built.
                            if (currentLength == 0 && validIndex == valueBuffer.length) {
                                this.codes = valueBuffer;
                                break;
                            } else {
                                int[] newArray2 = new int[currentLength + validIndex];
                                if (currentLength != 0) {
                                    System.arraycopy(this.codes, 0, newArray2, 0, currentLength);
                                }
                                System.arraycopy(valueBuffer, 0, newArray2, currentLength, validIndex);
                                this.codes = newArray2;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    case 34: {
                        // packed encoding: count the known values first, then rewind and read them
                        int limit = input.pushLimit(input.readRawVarint32());
                        // The limit confines reads to the packed bytes, so each pass ends when
                        // getBytesUntilLimit reaches 0. The start position is saved for the second
                        // pass.
                        int startPos = input.getPosition();
                        int validCount = 0;
                        while (input.getBytesUntilLimit() > 0) {
                            switch (input.readInt32()) {
                                case 0:
                                case 1:
                                case 256:
                                case 512:
                                case 1024:
                                case 2048:
                                case 4096:
                                case 8192:
                                case 16384:
                                case 32768:
                                    validCount++;
                                    break;
                            }
                        }
                        // The reader rewinds only when something will be kept. If no value is
                        // accepted, the reader already sits at the limit and codes is left
                        // unchanged.
                        if (validCount != 0) {
                            input.rewindToPosition(startPos);
                            int currentLength = this.codes == null ? 0 : this.codes.length;
                            int[] newArray3 = new int[currentLength + validCount];
                            if (currentLength != 0) {
                                System.arraycopy(this.codes, 0, newArray3, 0, currentLength);
                            }
                            // The second pass applies the same filter as the count, so exactly
                            // validCount values land after the existing ones and the array fills
                            // without gaps.
                            while (input.getBytesUntilLimit() > 0) {
                                int value = input.readInt32();
                                switch (value) {
                                    case 0:
                                    case 1:
                                    case 256:
                                    case 512:
                                    case 1024:
                                    case 2048:
                                    case 4096:
                                    case 8192:
                                    case 16384:
                                    case 32768:
                                        newArray3[currentLength] = value;
                                        currentLength++;
                                        break;
                                }
                            }
                            this.codes = newArray3;
                        }
                        // Restores the outer limit that pushLimit returned, so parsing continues
                        // past the packed block.
                        input.popLimit(limit);
                        break;
                    }
                    case 42:
                        // A repeated field 5 merges into the existing SampleConfig instead of
                        // replacing it.
                        if (this.settings == null) {
                            this.settings = new SampleConfig();
                        }
                        input.readMessage(this.settings);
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

    public static final class EventPoint extends com.google.protobuf.nano.MessageNano {
        /**
         * A lazily created zero-length array shared as the empty value for points. The volatile
         * read and the second check under the library lock let only one instance be created.
         */
        private static volatile EventPoint[] emptyArrayCache;
        public int start;
        public int end;

        public EventPoint() {
            clear();
        }

        public static EventPoint[] emptyArray() {
            if (emptyArrayCache == null) {
                synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    if (emptyArrayCache == null) {
                        emptyArrayCache = new EventPoint[0];
                    }
                }
            }
            return emptyArrayCache;
        }

        public EventPoint clear() {
            this.start = 0;
            this.end = 0;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            // Zero values are omitted, so a point with start 0 and end 0 serializes to zero bytes.
            if (this.start != 0) {
                output.writeInt32(1, this.start);
            }
            if (this.end != 0) {
                output.writeInt32(2, this.end);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.start != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, this.start);
            }
            if (this.end != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, this.end);
            }
            return size;
        }

        @Override
        public EventPoint mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                if (tag != 0) {
                    // Tag 8 is start and tag 16 is end, both varints; any other nonzero tag goes
                    // to the unknown-field skip.
                    if (tag == 8) {
                        this.start = input.readInt32();
                    } else if (tag != 16) {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    } else {
                        this.end = input.readInt32();
                    }
                } else {
                    return this;
                }
            }
        }
    }
}
