/*
 * Nano protobuf message with a oneof holding a single case: a ConfigEnvelope at field 1.
 * caseNumber and payload together record the state: 0 with a null payload when unset, 1 with the
 * message when set. Every accessor, the size computation, writing and parsing test caseNumber
 * before casting payload. Parsing tag 10 sets the case.
 */
package app.telemetry;

import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

public final class MessageOneof extends MessageNano
{
    /**
     * Returns null whenever the case is not 1, including right after construction or clearValue.
     */
    public ConfigEnvelope getMessage()
    {
        if (caseNumber == 1)
            return (ConfigEnvelope)payload;
        return null;
    }

    /**
     * Rejects null so that case 1 always has a payload to cast and write.
     */
    public MessageOneof setMessage(ConfigEnvelope message)
    {
        if (message == null)
            throw new NullPointerException();
        caseNumber = 1;
        payload = message;
        return this;
    }

    public MessageOneof()
    {
        caseNumber = 0;
        clear();
    }

    @Override
    protected int computeSerializedSize()
    {
        int value = super.computeSerializedSize();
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

    public MessageOneof clear()
    {
        clearValue();
        // Cached size unknown until computed again
        cachedSize = -1;
        return this;
    }

    /**
     * Resets only the oneof; unlike clear, this leaves cachedSize untouched.
     */
    public MessageOneof clearValue()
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
    public MessageOneof mergeFrom(CodedInputByteBufferNano input) throws java.io.IOException
    {
        do
        {
            int i = input.readTag();
            switch (i)
            {
                // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2.
                case 10:
                    // If the case is already 1, the existing payload is reused, so a repeated
                    // field 1 merges into the same ConfigEnvelope instead of replacing it.
                    if (caseNumber != 1)
                        payload = new ConfigEnvelope();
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

    // Which oneof field is set: 0 none, 1 message
    private int caseNumber;
    /**
     * Holds the ConfigEnvelope only while caseNumber is 1.
     */
    private Object payload;
}
