package app.telemetry;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

/**
 * Holds two ints and the repeated nested field 3. After clear, items is a shared empty array, not
 * null.
 */
public final class GroupData extends c7.a_2 {
    public int kind;
    public int size;
    public GroupItem[] items;

    public GroupData() {
        clear();
    }

    public GroupData clear() {
        this.kind = 0;
        this.size = 0;
        this.items = GroupItem.emptyArray();
        this.a = -1;
        return this;
    }

    @Override
    public void i(CodedOutputByteBufferNano output) {
        if (this.kind != 0) {
            output.B(1, this.kind);
        }
        if (this.size != 0) {
            output.B(2, this.size);
        }
        // Null entries inside items are skipped, so fewer elements than items.length may be
        // written. b skips them the same way.
        if (this.items != null && this.items.length > 0) {
            for (int i = 0; i < this.items.length; i++) {
                GroupItem element = this.items[i];
                if (element != null) {
                    output.F(3, element);
                }
            }
        }
        super.i(output);
    }

    @Override
    protected int b() {
        int size = super.b();
        if (this.kind != 0) {
            size += CodedOutputByteBufferNano.f(1, this.kind);
        }
        if (this.size != 0) {
            size += CodedOutputByteBufferNano.f(2, this.size);
        }
        if (this.items != null && this.items.length > 0) {
            for (int i = 0; i < this.items.length; i++) {
                GroupItem element = this.items[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.j(3, element);
                }
            }
        }
        return size;
    }

    @Override
    public GroupData f(com.google.protobuf.nano.CodedInputByteBufferNano input) {
        while (true) {
            int tag = input.u();
            if (tag != 0) {
                switch (tag) {
                    case 8:
                        this.kind = input.k();
                        break;
                    case 16:
                        this.size = input.k();
                        break;
                    case 26: {
                        // Appends to any items already parsed, so separate runs of field 3 in one
                        // stream accumulate. Example: 2 existing items and a run of 3 give an
                        // array of 5, whose first 2 slots are copied.
                        int repeatedFieldArrayLength = com.google.protobuf.nano.WireFormatNano.a(input, 26);
                        int currentLength = this.items == null ? 0 : this.items.length;
                        GroupItem[] newArray = new GroupItem[currentLength + repeatedFieldArrayLength];
                        if (currentLength != 0) {
                            System.arraycopy(this.items, 0, newArray, 0, currentLength);
                        }
                        // Fills every slot but the last, with another call on input after each
                        // read and before the next element.
                        while (currentLength < newArray.length - 1) {
                            newArray[currentLength] = new GroupItem();
                            input.readMessage(newArray[currentLength]);
                            input.u();
                            currentLength++;
                        }
                        // the last element is read without consuming the following tag
                        newArray[currentLength] = new GroupItem();
                        input.readMessage(newArray[currentLength]);
                        this.items = newArray;
                        break;
                    }
                    default:
                        if (!com.google.protobuf.nano.WireFormatNano.e(input, tag)) {
                            return this;
                        }
                        break;
                }
            } else {
                return this;
            }
        }
    }

    /**
     * One repeated int field, field 1. It is accepted both as separate varints (tag 8) and packed
     * (tag 10), and both forms append to the same values array.
     */
    public static final class GroupItem extends c7.a_2 {
        private static volatile GroupItem[] emptyArrayCache;
        public int[] values;

        public GroupItem() {
            clear();
        }

        /**
         * Double-checked lazy init. The volatile field makes the zero-length array visible to
         * other threads once set. Sharing one instance is harmless because a zero-length array has
         * no contents to change.
         */
        public static GroupItem[] emptyArray() {
            if (emptyArrayCache == null) {
                synchronized (com.google.protobuf.nano.InternalNano.c) {
                    if (emptyArrayCache == null) {
                        emptyArrayCache = new GroupItem[0];
                    }
                }
            }
            return emptyArrayCache;
        }

        public GroupItem clear() {
            this.values = com.google.protobuf.nano.WireFormatNano.a;
            this.a = -1;
            return this;
        }

        @Override
        public void i(CodedOutputByteBufferNano output) {
            if (this.values != null && this.values.length > 0) {
                for (int i = 0; i < this.values.length; i++) {
                    // Each value is written with its own field 1 tag, never packed, even if it was
                    // read packed.
                    output.B(1, this.values[i]);
                }
            }
            super.i(output);
        }

        @Override
        protected int b() {
            int size = super.b();
            if (this.values != null && this.values.length > 0) {
                int dataSize = 0;
                for (int i = 0; i < this.values.length; i++) {
                    dataSize += CodedOutputByteBufferNano.g(this.values[i]);
                }
                size += dataSize;
                // Adds one byte per element for the tag, since tag 8 (1 << 3 | 0) fits in a single
                // byte. Example: 3 values add 3 tag bytes on top of their data bytes.
                size += 1 * this.values.length;
            }
            return size;
        }

        @Override
        public GroupItem f(com.google.protobuf.nano.CodedInputByteBufferNano input) {
            while (true) {
                int tag = input.u();
                if (tag == 0) {
                    break;
                } else if (tag == 8) {
                    int repeatedFieldArrayLength = com.google.protobuf.nano.WireFormatNano.a(input, 8);
                    int currentLength = this.values == null ? 0 : this.values.length;
                    int[] newArray = new int[currentLength + repeatedFieldArrayLength];
                    if (currentLength != 0) {
                        System.arraycopy(this.values, 0, newArray, 0, currentLength);
                    }
                    while (currentLength < newArray.length - 1) {
                        newArray[currentLength] = input.k();
                        input.u();
                        currentLength++;
                    }
                    newArray[currentLength] = input.k();
                    this.values = newArray;
                } else if (tag != 10) {
                    if (!com.google.protobuf.nano.WireFormatNano.e(input, tag)) {
                        return this;
                    }
                } else {
                    // packed encoding: count the values first, then rewind and read them
                    int limit = input.h(input.r());
                    int startPos = input.c();
                    int i = 0;
                    while (input.b() > 0) {
                        input.k();
                        i++;
                    }
                    input.w(startPos);
                    // Counted values go after any already present. Example: 2 existing values and
                    // 4 packed ones give an array of 6.
                    int currentLength = this.values == null ? 0 : this.values.length;
                    int[] newArray2 = new int[currentLength + i];
                    if (currentLength != 0) {
                        System.arraycopy(this.values, 0, newArray2, 0, currentLength);
                    }
                    while (currentLength < newArray2.length) {
                        newArray2[currentLength] = input.k();
                        currentLength++;
                    }
                    this.values = newArray2;
                    input.g(limit);
                }
            }
            return this;
        }
    }
}
