package app.telemetry;

import c7.a_2;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * Message with one int as field 1. Zero is the default and is never put on the wire.
 */
public final class IntMessage extends a_2
{
    public int value;

    public IntMessage()
    {
        clear();
    }

    @Override
    protected int b()
    {
        int value1 = super.b();
        // Zero is left out of the size, just as i() leaves it out of the output, so the two always
        // agree.
        if (value != 0)
            value1 += CodedOutputByteBufferNano.f(1, value);
        return value1;
    }

    @Override
    public void i(CodedOutputByteBufferNano codedoutputbytebuffernano)
    {
        // Field 1 is written only when it is non-zero.
        if (value != 0)
            codedoutputbytebuffernano.B(1, value);
        super.i(codedoutputbytebuffernano);
    }

    public IntMessage clear()
    {
        value = 0;
        // Cached size unknown until computed again
        a = -1;
        return this;
    }

    @Override
    public IntMessage f(CodedInputByteBufferNano input)
    {
        do
        {
            int i = input.u();
            switch (i)
            {
                // Tag 8 is field 1 with the varint wire type: (1 << 3) | 0.
                case 8:
                    value = input.k();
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
