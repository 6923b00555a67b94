/*
 * Encodes a group as a protobuf-nano message with two int32 fields, kind and size, and a repeated
 * list of nested GroupItem messages. Each GroupItem carries a repeated int32 list. At both levels
 * writeTo and computeSerializedSize share the same presence checks, so the sizes match the bytes
 * written. mergeFrom appends to existing arrays instead of replacing them. GroupItem writes its
 * values unpacked, but its mergeFrom accepts both unpacked and packed input and keeps every value.
 */
package app.telemetry;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

public final class GroupData extends com.google.protobuf.nano.MessageNano {
    public int kind;
    /**
     * A plain field-2 value; nothing here ties it to the length of items or checks it against that
     * length.
     */
    public int size;
    public GroupItem[] items;

    public GroupData() {
        clear();
    }

    public GroupData clear() {
        this.kind = 0;
        this.size = 0;
        // Shares one zero-length array across instances. mergeFrom always builds a new array, so
        // the shared one is never written.
        this.items = GroupItem.emptyArray();
        this.cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
        if (this.kind != 0) {
            output.writeInt32(1, this.kind);
        }
        if (this.size != 0) {
            output.writeInt32(2, this.size);
        }
        if (this.items != null && this.items.length > 0) {
            for (int i = 0; i < this.items.length; i++) {
                GroupItem element = this.items[i];
                // Null slots are skipped here and in computeSerializedSize alike.
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.kind != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.kind);
        }
        if (this.size != 0) {
            // this.size is the field; the unqualified size is the local running total, which
            // shadows it within this method.
            size += CodedOutputByteBufferNano.computeInt32Size(2, this.size);
        }
        if (this.items != null && this.items.length > 0) {
            for (int i = 0; i < this.items.length; i++) {
                GroupItem element = this.items[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        return size;
    }

    @Override
    public GroupData mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
        while (true) {
            int tag = input.readTag();
            if (tag != 0) {
                switch (tag) {
                    case 8:
                        this.kind = input.readInt32();
                        break;
                    case 16:
                        this.size = input.readInt32();
                        break;
                    case 26: {
                        // The count includes the element whose tag the outer loop just read, plus
                        // each directly following entry with tag 26.
                        int repeatedFieldArrayLength = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int currentLength = this.items == null ? 0 : this.items.length;
                        GroupItem[] newArray = new GroupItem[currentLength + repeatedFieldArrayLength];
                        if (currentLength != 0) {
                            System.arraycopy(this.items, 0, newArray, 0, currentLength);
                        }
                        // For a run of n items, n - 1 are read here, and each is followed by
                        // consuming the next tag, which the count guarantees is 26.
                        while (currentLength < newArray.length - 1) {
                            newArray[currentLength] = new GroupItem();
                            input.readMessage(newArray[currentLength]);
                            input.readTag();
                            currentLength++;
                        }
                        // the last element is read without consuming the following tag
                        newArray[currentLength] = new GroupItem();
                        input.readMessage(newArray[currentLength]);
                        this.items = newArray;
                        break;
                    }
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

    public static final class GroupItem extends com.google.protobuf.nano.MessageNano {
        /**
         * A lazily created zero-length array shared as the empty value for items, published once
         * through the volatile field and the library lock.
         */
        private static volatile GroupItem[] emptyArrayCache;
        /**
         * Treated as empty when null or zero-length; clear uses the library's shared empty int
         * array.
         */
        public int[] values;

        public GroupItem() {
            clear();
        }

        public static GroupItem[] emptyArray() {
            if (emptyArrayCache == null) {
                synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    if (emptyArrayCache == null) {
                        emptyArrayCache = new GroupItem[0];
                    }
                }
            }
            return emptyArrayCache;
        }

        public GroupItem clear() {
            this.values = com.google.protobuf.nano.WireFormatNano.EMPTY_INT_ARRAY;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws java.io.IOException {
            if (this.values != null && this.values.length > 0) {
                for (int i = 0; i < this.values.length; i++) {
                    // Each value is written with its own one-byte tag 8, the unpacked form of
                    // field 1.
                    output.writeInt32(1, this.values[i]);
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.values != null && this.values.length > 0) {
                int dataSize = 0;
                for (int i = 0; i < this.values.length; i++) {
                    dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.values[i]);
                }
                size += dataSize;
                // One tag byte per element. Values {5, -1} cost 1 + 10 data bytes plus 2 tag
                // bytes, 13 in all, because a negative int32 encodes as a ten-byte varint.
                size += 1 * this.values.length;
            }
            return size;
        }

        @Override
        public GroupItem mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                // End of input is the only case that leaves the loop by break; the other branches
                // either loop again or return.
                if (tag == 0) {
                    break;
                } else if (tag == 8) {
                    // Tag 8 is the unpacked form. The count covers the current value and each
                    // directly following tag-8 entry, so the array grows once per run.
                    int repeatedFieldArrayLength = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 8);
                    int currentLength = this.values == null ? 0 : this.values.length;
                    int[] newArray = new int[currentLength + repeatedFieldArrayLength];
                    if (currentLength != 0) {
                        System.arraycopy(this.values, 0, newArray, 0, currentLength);
                    }
                    // Between values the next tag is consumed. The last value is read without it,
                    // so the outer loop sees the following tag.
                    while (currentLength < newArray.length - 1) {
                        newArray[currentLength] = input.readInt32();
                        input.readTag();
                        currentLength++;
                    }
                    newArray[currentLength] = input.readInt32();
                    this.values = newArray;
                } else if (tag != 10) {
                    if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                } else {
                    // packed encoding: count the values first, then rewind and read them
                    int limit = input.pushLimit(input.readRawVarint32());
                    int startPos = input.getPosition();
                    // The first pass only counts the packed varints, so the array is allocated
                    // once. A block holding varints of 1, 3 and 2 bytes gives i = 3.
                    int i = 0;
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        i++;
                    }
                    // Unlike EventRecord's packed codes, no values are filtered, so the reader
                    // always rewinds, even when the block is empty and i is 0.
                    input.rewindToPosition(startPos);
                    int currentLength = this.values == null ? 0 : this.values.length;
                    int[] newArray2 = new int[currentLength + i];
                    if (currentLength != 0) {
                        System.arraycopy(this.values, 0, newArray2, 0, currentLength);
                    }
                    while (currentLength < newArray2.length) {
                        newArray2[currentLength] = input.readInt32();
                        currentLength++;
                    }
                    this.values = newArray2;
                    // Restores the enclosing limit, so the outer loop reads the tags after the
                    // packed block.
                    input.popLimit(limit);
                }
            }
            return this;
        }
    }
}
