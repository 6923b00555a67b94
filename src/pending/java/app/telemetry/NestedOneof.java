package app.telemetry;

import c7.a_2;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

public final class NestedOneof extends a_2
{
    /**
     * Message with no fields of its own.
     */
    public static final class EmptyMessage extends a_2
    {

        public EmptyMessage clear()
        {
            // Cached size unknown until computed again
            a = -1;
            return this;
        }

        @Override
        public EmptyMessage f(CodedInputByteBufferNano input)
        {
            int i;
            // No known fields: skip everything until the end or an unreadable field
            do
                i = input.u();
            while (i != 0 && WireFormatNano.e(input, i));
            return this;
        }

        public EmptyMessage()
        {
            clear();
        }
    }


    /**
     * Rejecting null keeps case 1 always paired with an EmptyMessage, which the casts in b() and
     * i() rely on.
     */
    public NestedOneof setNested(EmptyMessage emptymessage)
    {
        if (emptymessage == null)
        {
            throw new NullPointerException();
        } else
        {
            caseNumber = 1;
            payload = emptymessage;
            return this;
        }
    }

    public NestedOneof()
    {
        caseNumber = 0;
        clear();
    }

    @Override
    protected int b()
    {
        int value = super.b();
        // Only case 1 adds bytes. A cleared oneof adds nothing, and neither does i(), so size and
        // output agree.
        if (caseNumber == 1)
            value += CodedOutputByteBufferNano.j(1, (a_2)payload);
        return value;
    }

    @Override
    public void i(CodedOutputByteBufferNano codedoutputbytebuffernano)
    {
        if (caseNumber == 1)
            codedoutputbytebuffernano.F(1, (a_2)payload);
        super.i(codedoutputbytebuffernano);
    }

    public NestedOneof clear()
    {
        clearValue();
        // Cached size unknown until computed again
        a = -1;
        return this;
    }

    /**
     * Also used by clear(); the case and the payload are reset together so they never disagree.
     */
    public NestedOneof clearValue()
    {
        caseNumber = 0;
        payload = null;
        return this;
    }

    public int getCaseNumber()
    {
        return caseNumber;
    }

    @Override
    public NestedOneof f(CodedInputByteBufferNano input)
    {
        do
        {
            int i = input.u();
            switch (i)
            {
                // Tag 10 is field 1, length-delimited: (1 << 3) | 2.
                case 10:
                    // An existing payload is reused, so a repeated field 1 is read into the same
                    // object.
                    if (caseNumber != 1)
                        payload = new EmptyMessage();
                    input.m((a_2)payload);
                    caseNumber = 1;
                    break;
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

    // Which oneof field is set: 0 none, 1 nested message
    private int caseNumber;
    private Object payload;
}
