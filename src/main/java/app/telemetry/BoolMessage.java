/*
 * Nano protobuf message with one boolean at field 1, sent as a varint under tag 8. False is the
 * default and is never written, so an empty encoding reads back as false. computeSerializedSize
 * and writeTo skip the field on the same test, so the reported size matches the bytes written.
 * mergeFrom reads tags until the input ends or an unknown field cannot be skipped.
 */
package app.telemetry;

import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

public final class BoolMessage extends MessageNano
{
    public boolean flag;

    public BoolMessage()
    {
        clear();
    }

    @Override
    protected int computeSerializedSize()
    {
        int value = super.computeSerializedSize();
        // Only true is encoded, so this check must stay the same as the one in writeTo or the
        // cached size will disagree with the output.
        if (flag)
            value += CodedOutputByteBufferNano.computeBoolSize(1, flag);
        return value;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano codedoutputbytebuffernano) throws java.io.IOException
    {
        if (flag)
            codedoutputbytebuffernano.writeBool(1, flag);
        super.writeTo(codedoutputbytebuffernano);
    }

    public BoolMessage clear()
    {
        flag = false;
        // Cached size unknown until computed again
        cachedSize = -1;
        return this;
    }

    @Override
    public BoolMessage mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
    {
        do
        {
            int i = input.readTag();
            switch (i)
            {
                // Tag 8 is field 1 with wire type 0 (varint): (1 << 3) | 0 = 8.
                case 8:
                    flag = input.readBool();
                    break;
                // readTag returns 0 at the end of the input, which ends the merge.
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
