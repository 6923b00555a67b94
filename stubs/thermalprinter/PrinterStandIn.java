// Stand-in for the Bluetooth thermal printer (a device, not rebuilt): a plain 384-dot printer on a
// pair of byte streams, e.g. the streams of Robolectric's ShadowBluetoothSocket. It answers nothing
// (the app only writes to it), reads the ESC/POS raster commands (GS v 0) the app sends and keeps
// each image; other bytes are skipped. Switch gone puts it out of reach; set mid-image, the link drops
// (one last byte from its thread, which then ends: the shadow's pipes report a dead end both ways).
package thermalprinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterStandIn {
    /** One received raster image: width in dots, height in rows, rows of width / 8 bytes, MSB first. */
    public static class Raster {
        public final int width, height;
        public final byte[] bits;

        Raster(int width, int height, byte[] bits) {
            this.width = width;
            this.height = height;
            this.bits = bits;
        }

        public boolean dot(int x, int y) {
            return (bits[y * (width / 8) + x / 8] & (0x80 >> (x % 8))) != 0;
        }
    }

    public final List<Raster> printed = new CopyOnWriteArrayList<>();
    /** Out of reach: no link can be opened; an open link drops at the next image byte read. */
    public volatile boolean gone;

    /** Serves one link on its own thread: reads what the app writes into appOut. */
    public void attach(InputStream appOut, OutputStream appIn) {
        Thread thread = new Thread(() -> serve(appOut, appIn), "PrinterStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(InputStream in, OutputStream link) {
        try {
            while (!gone) {
                if (read(in) != 0x1D || read(in) != 0x76 || read(in) != 0x30) continue;
                read(in); // mode
                int rowBytes = read(in) | read(in) << 8;
                int height = read(in) | read(in) << 8;
                byte[] bits = new byte[rowBytes * height];
                for (int n = 0, got; n < bits.length; n += got) {
                    if (gone) {
                        link.write(0);
                        return;
                    }
                    got = in.read(bits, n, bits.length - n);
                    if (got < 0) throw new IOException("closed");
                }
                printed.add(new Raster(rowBytes * 8, height, bits));
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /** Blocks: a piped stream wakes a writer waiting for room only when its reader blocks. */
    private int read(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("closed");
        return b;
    }
}
