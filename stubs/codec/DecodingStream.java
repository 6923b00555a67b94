// Stand-in for codec.DecodingStream of an outside SCP-ECG reader (not served by Maven Central): wraps the
// file's stream for scp.ScpReader, which reads it whole in the given byte order (SCP-ECG is little-endian).
package codec;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class DecodingStream extends FilterInputStream {
    private final boolean bigEndian;

    public DecodingStream(InputStream in, boolean bigEndian) {
        super(in);
        this.bigEndian = bigEndian;
    }

    public ByteOrder order() {
        return bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    /** Reads to the end of the stream and closes it. */
    public byte[] readAll() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = read(buffer)) > 0; ) out.write(buffer, 0, n);
        } finally {
            close();
        }
        return out.toByteArray();
    }
}
