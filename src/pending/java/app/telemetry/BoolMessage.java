package app.telemetry;

import c7.a_2;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * Message with one boolean as field 1. False is the default and is never put on the wire.
 */
public final class BoolMessage extends a_2
{
    public boolean flag;

    public BoolMessage()
    {
        clear();
    }

    @Override
    protected int b()
    {
        int value = super.b();
        // A false flag adds no bytes, just as i() writes nothing for it, so size and output agree.
        if (flag)
            value += CodedOutputByteBufferNano.b(1, flag);
        return value;
    }

    @Override
    public void i(CodedOutputByteBufferNano codedoutputbytebuffernano)
    {
        if (flag)
            codedoutputbytebuffernano.x(1, flag);
        super.i(codedoutputbytebuffernano);
    }

    public BoolMessage clear()
    {
        flag = false;
        // Cached size unknown until computed again
        a = -1;
        return this;
    }

    @Override
    public BoolMessage f(CodedInputByteBufferNano input)
    {
        do
        {
            int i = input.u();
            switch (i)
            {
                // Tag 8 is field 1 with the varint wire type: (1 << 3) | 0.
                case 8:
                    flag = input.i();
                    break;
                // A zero tag ends the message.
                case 0:
                    return this;
                default:
                    // Skip unknown fields; stop when none can be read
                    if (!WireFormatNano.e(input, i))
                        return this;
                    break;
            }
        } while (true);
    }
}
