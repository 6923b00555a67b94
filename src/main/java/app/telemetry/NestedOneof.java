/*
 * Nano protobuf message with a oneof whose only case is an empty nested message at field 1.
 * Because EmptyMessage has no fields, setting the case carries no data beyond the presence of
 * field 1. caseNumber and payload track the state: 0 with no payload, or 1 with an EmptyMessage.
 * setNested and mergeFrom are the only ways to reach case 1, and clear or clearValue return it to
 * 0.
 */
package app.telemetry;

import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

public final class NestedOneof extends MessageNano
{
    /**
     * Message with no fields; its inherited size is 0, so as field 1 it encodes to two bytes: tag
     * 10 and length 0.
     */
    public static final class EmptyMessage extends MessageNano
    {

        public EmptyMessage clear()
        {
            // Cached size unknown until computed again
            cachedSize = -1;
            return this;
        }

        @Override
        public EmptyMessage mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
        {
            // The loop stops on tag 0 (end of input) or when parseUnknownField reports it cannot
            // skip the field. Every other field is discarded.
            int i;
            // No known fields: skip everything until the end or an unreadable field
            do
                i = input.readTag();
            while (i != 0 && WireFormatNano.parseUnknownField(input, i));
            return this;
        }

        public EmptyMessage()
        {
            clear();
        }
    }


    /**
     * Rejects null so that case 1 always has a payload for computeSerializedSize and writeTo to
     * cast.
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
    protected int computeSerializedSize()
    {
        int value = super.computeSerializedSize();
        // When set, computeMessageSize adds 1 byte of tag + 1 byte of length + 0 bytes of body =
        // 2.
        if (caseNumber == 1)
            value += CodedOutputByteBufferNano.computeMessageSize(1, (MessageNano)payload);
        return value;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano codedoutputbytebuffernano) throws java.io.IOException
    {
        if (caseNumber == 1)
            codedoutputbytebuffernano.writeMessage(1, (MessageNano)payload);
        super.writeTo(codedoutputbytebuffernano);
    }

    public NestedOneof clear()
    {
        clearValue();
        // Cached size unknown until computed again
        cachedSize = -1;
        return this;
    }

    /**
     * Resets the oneof without touching cachedSize, unlike clear.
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
    public NestedOneof mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
    {
        do
        {
            int i = input.readTag();
            switch (i)
            {
                // Tag 10 is field 1, length-delimited: (1 << 3) | 2.
                case 10:
                    // An existing EmptyMessage is reused when the case is already 1; a fresh one
                    // is created otherwise.
                    if (caseNumber != 1)
                        payload = new EmptyMessage();
                    input.readMessage((MessageNano)payload);
                    caseNumber = 1;
                    break;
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

    // Which oneof field is set: 0 none, 1 nested message
    private int caseNumber;
    /**
     * Is an EmptyMessage only while caseNumber is 1.
     */
    private Object payload;
}
