// Stand-in for printer.BitmapEncoder (from a thermal printer SDK not served by Maven Central):
// turns a bitmap into an ESC/POS raster image command (GS v 0) for a printer width in dots.
package printer;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapEncoder {

    private BitmapEncoder() {
    }

    /**
     * Scales the bitmap to width dots (keeping its aspect), prints a dot where a pixel is dark and
     * opaque, and prefixes GS v 0 with mode (0 normal, 1 double width, 2 double height, 3 both),
     * the row length in bytes and the row count, low byte first.
     */
    public static byte[] encode(Bitmap bitmap, int width, int mode) {
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[8 + rowBytes * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) mode;
        data[4] = (byte) rowBytes;
        data[5] = (byte) (rowBytes >> 8);
        data[6] = (byte) height;
        data[7] = (byte) (height >> 8);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            scaled.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
