/*
 * Collects unrelated static helpers that keep no state. They cover unit conversion for drawing,
 * number and time formatting and parsing, file-name handling, stream copying, adapter and intent
 * lookups, and finding the device's address for the stream server. parseInt delegates to
 * ParseUtils.
 */
package com.dalvevan.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.TypedValue;
import android.widget.AdapterView;

import androidx.core.text.HtmlCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers for files, numbers, times and screen sizes.
 */
public final class FileUtils {

    /** A form part that can report invalid input. */
    public interface Validatable {
        boolean hasErrors();
    }

    private FileUtils() {
    }

    /**
     * Converts millimetres to pixels with the display metrics. The callers' "dp" is a millimetre:
     * ECG sweep in mm/s, sensitivity in mm/mV, strokes of 0.1 to 0.3 and texts of 2 to 2.5.
     */
    public static float dpToPx(Context context, float mm) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, context.getResources().getDisplayMetrics());
    }

    /** Whole number as plain digits, e.g. for fields read back with parseInt. */
    public static String formatInt(int value) {
        return String.valueOf(value);
    }

    /** Seconds as m:ss, or h:mm:ss from one hour: 65 gives "1:05", 3725 gives "1:02:05". */
    public static String formatTime(int seconds) {
        // Integer division splits the total: 3725 gives h 1, m 62 % 60 = 2 and s 5. Locale.ROOT
        // keeps ASCII digits whatever the device language.
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /** Seconds as a number without a needless fraction: 7.0 gives "7", 7.5 gives "7.5". */
    public static String formatSeconds(float seconds) {
        // The cast drops the fraction, so equality holds only for whole values; 7.5 compared with
        // 7 fails and falls through to String.valueOf(float).
        return seconds == (int) seconds ? String.valueOf((int) seconds) : String.valueOf(seconds);
    }

    /** Each value put into the string resource formatId. */
    public static List<String> formatValues(Context context, int formatId, Float[] values) {
        // Each value is passed as the single format argument, so the string resource formatId must
        // expect one float.
        List<String> list = new ArrayList<>();
        for (Float value : values)
            list.add(context.getString(formatId, value));
        return list;
    }

    public static Float[] getFloatArray(Resources resources, int arrayId) {
        TypedArray array = resources.obtainTypedArray(arrayId);
        Float[] values = new Float[array.length()];
        // An undefined entry becomes 0. recycle hands the TypedArray back and must come after the
        // last read.
        for (int i = 0; i < values.length; i++)
            values[i] = array.getFloat(i, 0);
        array.recycle();
        return values;
    }

    /** 0 when the text is no whole number. */
    public static int parseInt(String text) {
        return parseInt(text, 0);
    }

    public static int parseInt(String text, int defaultValue) {
        return ParseUtils.toInt(text, defaultValue);
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /** The extension with its dot ("a/rec.bse" gives ".bse"), or "" when the name has none. */
    public static String getFileExtension(String path) {
        int dot = path.lastIndexOf('.');
        // The dot must come after the last slash, so a dot in a directory name does not count:
        // "a.b/rec" gives "".
        return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
    }

    public static String replaceExtension(String path, String extension) {
        // Cuts the old extension, if there is one, and appends the new one: "a/rec.bse" with
        // ".dat" gives "a/rec.dat", and so does "a/rec".
        return path.substring(0, path.length() - getFileExtension(path).length()) + extension;
    }

    public static String indexSuffix(int index) {
        return String.valueOf(index);
    }

    /** Position of the item whose text is text, or -1. */
    public static int indexOfItem(AdapterView<?> view, String text) {
        // Items are compared by their string form, so a null item matches the text "null".
        for (int i = 0; i < view.getCount(); i++)
            if (String.valueOf(view.getItemAtPosition(i)).equals(text))
                return i;
        return -1;
    }

    /** Copies all of in to out, then closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // The loop stops at end of stream (-1). The finally block closes both streams even
            // when a read or write fails.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    public static Date addMilliseconds(int milliseconds, Date date) {
        return new Date(date.getTime() + milliseconds);
    }

    public static int toTotalSeconds(int hours, int minutes, int seconds, int milliseconds) {
        // Milliseconds are truncated to whole seconds: 1 h, 2 min, 5 s and 999 ms give 3725.
        return hours * 3600 + minutes * 60 + seconds + milliseconds / 1000;
    }

    /** Replaces the characters file systems refuse with '_'. */
    public static String toSafeFileName(String name) {
        // The character class covers backslash, slash, colon, asterisk, question mark, double
        // quote, angle brackets, pipe and the control characters 0 to 31.
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /**
     * The logarithm of value to base, the power to which base must be raised to give value: a
     * pinch scale of 2 with base 2 gives 1, of 0.5 gives -1.
     */
    public static double log(double value, double base) {
        // A change of base through natural logarithms: log(8, 2) = ln 8 / ln 2 = 3.
        return Math.log(value) / Math.log(base);
    }

    /** Whole years from from to to, e.g. an age. */
    public static int yearsBetween(Date from, Date to) {
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTime(from);
        b.setTime(to);
        int years = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        // One year is taken off when the month and day of to come before those of from. From the
        // 10th of a month to the 9th of the same month 20 years later gives 19.
        if (b.get(Calendar.MONTH) < a.get(Calendar.MONTH) || b.get(Calendar.MONTH) == a.get(Calendar.MONTH)
                && b.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH))
            years--;
        return years;
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = list.get(i);
        return array;
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // resolveActivity gives null when no installed activity can handle the intent.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Where clients reach the stream server (TcpSignalStreamServer's port 9263), or "". */
    public static String getStreamServerSummary(Context context) {
        try {
            // Returns the first non-loopback IPv4 address of any interface, in the order the
            // system lists them; IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress() + ":9263";
        } catch (Exception e) {
            // Any failure while listing interfaces ends the search with an empty summary.
            e.printStackTrace();
        }
        return "";
    }
}
