/*
 * Holds the display-ready values for one archive row and builds them from a database cursor.
 * Companion.fromCursor reads the record's columns and formats the registration date, the duration
 * as hh:mm:ss, and the sent-status bit mask as slash-separated labels. It looks up the cable and
 * start-code text and queries the record's ECG parameters for heart rate and overall score. Each
 * of those two numbers becomes an HTML span, an empty flag and a tint colour list. equals,
 * hashCode and toString cover all thirteen fields in declaration order.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.text.Spanned;

import androidx.core.content.ContextCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.db.ArchiveProvider;
import com.dalvevan.telecardian.client.models.Cable;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.utils.FileUtils;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.StringCompanionObject;

public final class ArchiveListItem {
    private final String name;
    private final String date;
    /**
     * Boxed flag. fromCursor always sets it, to false when the cursor is null.
     */
    private final Boolean newFile;
    private final String duration;
    private final String sendStatus;
    private final String cable;
    private final String startCode;
    private final Spanned hr;
    /**
     * True when the record has no heart rate, stored as zero; the adapter then uses its secondary
     * text colour.
     */
    private final boolean hrIsEmpty;
    private final ColorStateList hrBackgroundColor;
    private final Spanned overall;
    private final boolean overallIsEmpty;
    private final ColorStateList overallBackgroundColor;

    /**
     * Single shared instance through which callers reach fromCursor.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Shared date-and-time format in the default locale, DateFormat.MEDIUM for both parts.
     */
    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    /**
     * Takes values that are already formatted; all conversion lives in Companion.fromCursor.
     */
    public ArchiveListItem(String name, String date, Boolean newFile, String duration, String sendStatus, String cable, String startCode, Spanned hr, boolean hrIsEmpty, ColorStateList hrBackgroundColor, Spanned overall, boolean overallIsEmpty, ColorStateList overallBackgroundColor) {
        this.name = name;
        this.date = date;
        this.newFile = newFile;
        this.duration = duration;
        this.sendStatus = sendStatus;
        this.cable = cable;
        this.startCode = startCode;
        this.hr = hr;
        this.hrIsEmpty = hrIsEmpty;
        this.hrBackgroundColor = hrBackgroundColor;
        this.overall = overall;
        this.overallIsEmpty = overallIsEmpty;
        this.overallBackgroundColor = overallBackgroundColor;
    }

    /**
     * Static accessor used by Companion.formatDate.
     */
    public static final DateFormat getDateFormat() {
        return dateFormat;
    }

    public final String getCable() {
        return this.cable;
    }

    public final String getDate() {
        return this.date;
    }

    public final String getDuration() {
        return this.duration;
    }

    public final Spanned getHr() {
        return this.hr;
    }

    public final ColorStateList getHrBackgroundColor() {
        return this.hrBackgroundColor;
    }

    public final boolean isHrEmpty() {
        return this.hrIsEmpty;
    }

    public final String getName() {
        return this.name;
    }

    public final Boolean getNewFile() {
        return this.newFile;
    }

    public final Spanned getOverall() {
        return this.overall;
    }

    public final ColorStateList getOverallBackgroundColor() {
        return this.overallBackgroundColor;
    }

    public final boolean isOverallEmpty() {
        return this.overallIsEmpty;
    }

    public final String getSendStatus() {
        return this.sendStatus;
    }

    public final String getStartCode() {
        return this.startCode;
    }

    public final static class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Converts the stored registration string through ArchiveProvider.parseDate and formats
         * it for display.
         */
        private final String formatDate(String date) {
            DateFormat dateFormat = getDateFormat();
            String formattedString = dateFormat.format(ArchiveProvider.parseDate(date));
            Intrinsics.checkNotNullExpressionValue(formattedString, "formatter.format(Archive\u2026vider.parseDate(date))");
            return formattedString;
        }

        public final ArchiveListItem fromCursor(Context context, Cursor cursor) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Every column is read from the cursor's current row, so the caller must position it
            // first. With a null cursor, the strings are null and the numbers zero.
            String _id = cursor != null ? cursor.getString(cursor.getColumnIndex("_id")) : null;

            String name = cursor != null ? cursor.getString(cursor.getColumnIndex("name")) : null;
            String registration = cursor != null ? formatDate(cursor.getString(cursor.getColumnIndex("registration"))) : null;
            // Any positive value in the new column marks the record new.
            Boolean new_file = Boolean.valueOf(cursor != null ? cursor.getInt(cursor.getColumnIndex("new")) > 0 : false);
            // The duration column is taken as whole seconds, as the split below assumes.
            int duration = cursor != null ? cursor.getInt(cursor.getColumnIndex("duration")) : 0;
            int sentFileTypes = cursor != null ? cursor.getInt(cursor.getColumnIndex("sent")) : 0;
            int cableCode = cursor != null ? cursor.getInt(cursor.getColumnIndex("cable_code")) : 0;
            int startCode = cursor != null ? cursor.getInt(cursor.getColumnIndex("start_code")) : 0;

            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            Locale locale = Locale.US;
            String format = "%02d:%02d:%02d";
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // Splits the seconds into hours, leftover minutes and leftover seconds. 3725 s gives 1
            // h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, formatted as 01:02:05. Hours are not
            // capped at 24, so 90000 s shows as 25:00:00.
            Object[] args = new Object[]{Long.valueOf(timeUnit.toHours((long) duration)),
                    Long.valueOf(timeUnit.toMinutes((long) duration) - TimeUnit.HOURS.toMinutes(timeUnit.toHours((long) duration))),
                    Long.valueOf(timeUnit.toSeconds((long) duration) - TimeUnit.MINUTES.toSeconds(timeUnit.toMinutes((long) duration)))};
            String duration_s = String.format(locale, format, Arrays.copyOf(args, args.length));
            Intrinsics.checkNotNullExpressionValue(duration_s, "format(locale, format, *args)");

            // The low four bits say which file types were sent, and bits 256, 512, 1024 and 2048
            // bold the matching label; labels are joined by '/'. For example, 515 (1 + 2 + 512)
            // gives "TC/<b>GD</b>", and 0 gives the empty string.
            String sentFileTypes_s = "";
            if ((sentFileTypes & 1) > 0) {
                if ((sentFileTypes & 256) > 0) {
                    sentFileTypes_s = sentFileTypes_s + "<b>TC</b>";
                } else {
                    sentFileTypes_s = sentFileTypes_s + "TC";
                }
            }

            if ((sentFileTypes & 2) > 0) {
                // The separator is added only after an earlier label, so the string never starts
                // with '/'.
                if (sentFileTypes_s.length() > 0) {
                    sentFileTypes_s = sentFileTypes_s + '/';
                }
                if ((sentFileTypes & 512) > 0) {
                    sentFileTypes_s = sentFileTypes_s + "<b>GD</b>";
                } else {
                    sentFileTypes_s = sentFileTypes_s + "GD";
                }
            }

            if ((sentFileTypes & 4) > 0) {
                if (sentFileTypes_s.length() > 0) {
                    sentFileTypes_s = sentFileTypes_s + '/';
                }
                if ((sentFileTypes & 1024) > 0) {
                    sentFileTypes_s = sentFileTypes_s + "<b>EML</b>";
                } else {
                    sentFileTypes_s = sentFileTypes_s + "EML";
                }
            }

            if ((sentFileTypes & 8) > 0) {
                if (sentFileTypes_s.length() > 0) {
                    sentFileTypes_s = sentFileTypes_s + '/';
                }
                if ((sentFileTypes & 2048) > 0) {
                    sentFileTypes_s = sentFileTypes_s + "<b>CL</b>";
                } else {
                    sentFileTypes_s = sentFileTypes_s + "CL";
                }
            }
            // Cable text comes from the cable code's entry in Cable.CABLES_MAP.
            String cable = Cable.CABLES_MAP.get(cableCode).toString();
            Intrinsics.checkNotNullExpressionValue(cable, "cable.toString()");
            // The start code is shown as the letter from AppUtils.getCodeLetter.
            String start_code = AppUtils.getCodeLetter(startCode);

            // Both stay 0 unless the parameters query returns a row, and zero is treated below as
            // no value.
            final Ref.IntRef hr = new Ref.IntRef();
            final Ref.IntRef overall = new Ref.IntRef();

            // Asks for hr and overall of this record and keeps only the row with the highest
            // detector_code, through the sort clause's LIMIT 1.
            Cursor ecgParamsCursor = context.getContentResolver().query(Archive.EcgParameters.CONTENT_URI,
                    new String[]{"hr", "overall"}, "record_id=?", new String[]{String.valueOf(_id)},
                    "detector_code DESC LIMIT 1");
            // The cursor is closed on both paths. On a throw, closeFinally runs before the
            // exception leaves; after a normal pass, the call below closes it.
            try {
                if (ecgParamsCursor != null && ecgParamsCursor.moveToFirst()) {
                    hr.element = Integer.valueOf(ecgParamsCursor.getInt(ecgParamsCursor.getColumnIndex("hr"))).intValue();
                    overall.element = Integer.valueOf(ecgParamsCursor.getInt(ecgParamsCursor.getColumnIndex("overall"))).intValue();
                }
                Unit unit = Unit.INSTANCE;
            } catch (Throwable ex) {
                try {
                    throw ex;
                } finally {
                    CloseableKt.closeFinally(ecgParamsCursor, ex);
                }
            }
            CloseableKt.closeFinally(ecgParamsCursor, null);

            String formattedString;
            // A non-zero rate renders as "<b>72 X</b>", where X is text_pulse_unit; zero renders
            // "-- X," without bold. This format uses the default locale.
            String hr_val_s = hr.element != 0 ? String
                    .format("<b>%s %s</b>", new Object[]{hr.element, context.getString(R.string.text_pulse_unit)}) :
                    String
                            .format("-- %s,", new Object[]{context.getString(R.string.text_pulse_unit)});
            Spanned hr_val_html = FileUtils.fromHtml(hr_val_s);
            boolean is_empty = hr.element == 0;
            // Zero uses defaultTextColor; otherwise AppUtils.getColorForValue picks the colour
            // resource from the rate.
            ColorStateList hr_color = ContextCompat.getColorStateList(context, hr.element != 0 ?
                    AppUtils.getColorForValue(hr.element) :
                    R.color.defaultTextColor);
            // %% in the format is a literal percent sign, so an overall of 85 becomes
            // "<b>85%</b>"; zero gives "-- %".
            if (overall.element != 0) {
                String overallFormat = "<b>%s%%</b>";
                Object[] overallArgs = new Object[]{Integer.valueOf(overall.element)};

                formattedString = String.format(overallFormat, Arrays.copyOf(overallArgs, overallArgs.length));
                Intrinsics.checkNotNullExpressionValue(formattedString, "format(format, *args)");
            } else {
                formattedString = "-- %";
            }
            String overall_val_s = formattedString;
            Spanned overall_val_html = FileUtils.fromHtml(overall_val_s);
            boolean overallIsEmpty = overall.element == 0;
            // Non-zero scores get their colour resource from
            // CardiolyseActivity.Companion.getColorResForScore.
            ColorStateList overall_color = ContextCompat.getColorStateList(context, overall.element != 0 ?
                    CardiolyseActivity.Companion.getColorResForScore(overall.element) :
                    R.color.defaultTextColor);
            // Argument order must match the constructor, where each empty flag follows its span.
            return new ArchiveListItem(name, registration, new_file, duration_s, sentFileTypes_s, cable,
                    start_code, hr_val_html, is_empty, hr_color, overall_val_html, overallIsEmpty, overall_color);
        }
    }

    /**
     * Compares all thirteen fields in declaration order with null-aware equality; the booleans are
     * compared directly.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArchiveListItem)) {
            return false;
        }

        ArchiveListItem item = (ArchiveListItem) obj;

        if (!Intrinsics.areEqual(this.name, item.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.date, item.date)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.newFile, item.newFile)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.duration, item.duration)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sendStatus, item.sendStatus)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cable, item.cable)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.startCode, item.startCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.hr, item.hr)) {
            return false;
        }
        if (this.hrIsEmpty != item.hrIsEmpty) {
            return false;
        }
        if (!Intrinsics.areEqual(this.hrBackgroundColor, item.hrBackgroundColor)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.overall, item.overall)) {
            return false;
        }
        if (this.overallIsEmpty != item.overallIsEmpty) {
            return false;
        }
        if (!Intrinsics.areEqual(this.overallBackgroundColor, item.overallBackgroundColor)) {
            return false;
        }

        return true;
    }

    /**
     * Combines the fields in the same order as equals with the 31 multiplier, null counting as 0
     * and booleans as 1 or 0, so equal items hash alike. The last field is added without a final
     * multiply.
     */
    @Override
    public int hashCode() {
        String s = this.name;
        int num = (s == null ? 0 : s.hashCode());
        int result = (num * 31);

        s = this.date;
        int num2 = (s == null ? 0 : s.hashCode());
        result = ((result + num2) * 31);

        Object obj = this.newFile;
        num2 = (obj == null ? 0 : obj.hashCode());
        result = ((result + num2) * 31);

        s = this.duration;
        int num3 = (s == null ? 0 : s.hashCode());
        result = ((result + num3) * 31);

        s = this.sendStatus;
        num3 = (s == null ? 0 : s.hashCode());
        result = ((result + num3) * 31);

        s = this.cable;
        num3 = (s == null ? 0 : s.hashCode());
        result = ((result + num3) * 31);

        s = this.startCode;
        num3 = (s == null ? 0 : s.hashCode());
        result = ((result + num3) * 31);

        obj = this.hr;
        num3 = (obj == null ? 0 : obj.hashCode());
        result = ((result + num3) * 31);

        boolean boolnValue = this.hrIsEmpty;
        int boolnNum = (boolnValue ? 1 : 0);
        result = ((result + boolnNum) * 31);

        obj = this.hrBackgroundColor;
        num3 = (obj == null ? 0 : obj.hashCode());
        result = ((result + num3) * 31);

        obj = this.overall;
        num3 = (obj == null ? 0 : obj.hashCode());
        result = ((result + num3) * 31);

        boolnValue = this.overallIsEmpty;
        boolnNum = (boolnValue ? 1 : 0);
        result = ((result + boolnNum) * 31);

        obj = this.overallBackgroundColor;
        num3 = (obj == null ? 0 : obj.hashCode());
        result = ((result + num3));

        return result;
    }

    /**
     * Lists every field as name=value in declaration order.
     */
    @Override
    public String toString() {
        String name = this.name;
        String date = this.date;
        Boolean newFile = this.newFile;
        String duration = this.duration;
        String sendStatus = this.sendStatus;
        String cable = this.cable;
        String startCode = this.startCode;
        Spanned hr = this.hr;
        boolean hrIsEmpty = this.hrIsEmpty;
        ColorStateList hrBackgroundColor = this.hrBackgroundColor;
        Spanned overall = this.overall;
        boolean overallIsEmpty = this.overallIsEmpty;
        ColorStateList overallBackgroundColor = this.overallBackgroundColor;
        String formattedString = "ArchiveListItem(name=" + name + ", date=" + date + ", newFile=" + newFile + ", duration=" + duration + ", sendStatus=" + sendStatus + ", cable=" + cable + ", startCode=" + startCode + ", hr=" + hr + ", hrIsEmpty=" + hrIsEmpty + ", hrBackgroundColor=" + hrBackgroundColor + ", overall=" + overall + ", overallIsEmpty=" + overallIsEmpty + ", overallBackgroundColor=" + overallBackgroundColor + ")";
        return formattedString;
    }
}
