/*
 * Nano protobuf message with one int32 at field 1, sent as a varint under tag 8. Zero is the
 * default and is not written, so an empty encoding reads back as 0. Size and write use the same
 * nonzero test. Parsing overwrites the field each time tag 8 appears, so the last occurrence wins.
 */
package app.telemetry;

import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

public final class IntMessage extends MessageNano
{
    public int value;

    public IntMessage()
    {
        clear();
    }

    @Override
    protected int computeSerializedSize()
    {
        int value1 = super.computeSerializedSize();
        // A negative int32 is encoded as a 10-byte varint, and computeInt32Size counts those
        // bytes; for example, -1 adds 1 tag byte + 10 value bytes = 11.
        if (value != 0)
            value1 += CodedOutputByteBufferNano.computeInt32Size(1, value);
        return value1;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano codedoutputbytebuffernano) throws java.io.IOException
    {
        if (value != 0)
            codedoutputbytebuffernano.writeInt32(1, value);
        super.writeTo(codedoutputbytebuffernano);
    }

    public IntMessage clear()
    {
        value = 0;
        // Cached size unknown until computed again
        cachedSize = -1;
        return this;
    }

    @Override
    public IntMessage mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
    {
        do
        {
            int i = input.readTag();
            switch (i)
            {
                // Tag 8 is field 1, varint wire type: (1 << 3) | 0.
                case 8:
                    value = input.readInt32();
                    break;
                // Tag 0 marks the end of input.
                case 0:
                    return this;
                default:
                    // Skip unknown fields; stop when none can be read
                    if (!WireFormatNano.parseUnknownField(input, i))
                        return this;
                    break;
            }
        } while (true);
    }
}
