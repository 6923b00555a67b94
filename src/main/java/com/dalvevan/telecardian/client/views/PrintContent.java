/*
 * Builds the pages of a printed ECG report for the PrintCustomContent print framework. There is an
 * optional title page with patient details, measured parameters, exercise-bike table and chart,
 * and heart-rate views, followed by ECG pages that each show one page-width slice of a selected
 * interval. The setters store the patient, print settings, signal processor and parameters, and
 * the inner adapter reads all of them when pages are requested, so they must be set before
 * printing. The adapter's getCount and getSelectedInterval share the same page arithmetic, so each
 * page position maps to exactly one slice.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.models.Cable;
import com.dalvevan.telecardian.client.models.EcgParameters;
import com.dalvevan.telecardian.client.models.EcgPrintParam;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;
import com.dalvevan.telecardian.client.models.bike.BloodPressureData;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.GpimxInferenceUtils;
import com.dalvevan.telecardian.client.views.bike.BikeGraphView;
import com.dalvevan.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PrintContent extends PrintCustomContent {
    /**
     * Printable width of the ECG trace. It feeds sliceSamples and the length clamp in
     * estimateHeartRate, and is also passed to the ECG view as its slice width.
     */
    private static final float pageWidthMm = 175.0f;

    /**
     * Version name shown in every footer; empty when the package lookup fails.
     */
    private final String appVersion;
    /**
     * Samples covered by one ECG page, computed as pageWidthMm * 1000 / sweepSpeed. getCount and
     * getSelectedInterval both divide intervals by it, and only setPrintParam updates it.
     */
    private int sliceSamples;
    /**
     * Starts as a fresh object so the constructor can compute sliceSamples before any settings are
     * supplied.
     */
    private EcgPrintParam printParam = new EcgPrintParam();
    /**
     * The default instance lets getDocumentName and the header read fields before setPatientInfo
     * is called.
     */
    private PatientInfo patientInfo = new PatientInfo();
    /**
     * Source of the sample rate, sample totals, beats and bike data. It is used without null
     * checks, so it must be set before pages are built.
     */
    private SignalDataProcessor processor;
    /**
     * May stay null; fillParameters then hides the whole parameter block.
     */
    private EcgParameters ecgParameters;

    public PrintContent(Context context) {
        super(context);

        // The version lookup is best effort: on failure the stack trace is printed and appVersion
        // becomes empty.
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion = pinfo == null ? "" : pinfo.versionName;

        // Computes sliceSamples for the default print settings.
        setPrintParam(printParam);
    }

    /**
     * Formats only the clock part of a date as HH:mm:ss with the root locale, so the output does
     * not change with device language.
     */
    private String formatTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.get(Calendar.YEAR);
        return new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(calendar.getTime());
    }

    /**
     * Re-applies the current print settings after the processor is replaced, which recomputes
     * sliceSamples.
     */
    public void setProcessor(SignalDataProcessor processor) {
        this.processor = processor;
        setPrintParam(printParam);
    }

    /**
     * Converts a sample count to milliseconds at the processor's rate. The long product avoids int
     * overflow on long recordings. For example, 500 samples at 250 gives 500000 / 250 = 2000. It
     * needs a processor that is set and has a nonzero rate.
     */
    private int samplesToMs(int samples) {
        return (int) (((long) samples * 1000) / processor.getSampleRate());
    }

    public void setEcgParameters(EcgParameters ecgParameters) {
        this.ecgParameters = ecgParameters;
    }

    /**
     * Stores the settings and recomputes sliceSamples from the sweep speed, truncating the float
     * result. For example, a sweep speed of 25 gives 175 * 1000 / 25 = 7000, and 50 gives 3500.
     */
    public void setPrintParam(EcgPrintParam printParam) {
        this.printParam = printParam;
        sliceSamples = (int) (pageWidthMm * 1000f / printParam.sweepSpeed);
    }

    public void setPatientInfo(PatientInfo patientInfo) {
        this.patientInfo = patientInfo;
    }

    /**
     * One table line per run of consecutive bike samples with the same step. timeIndex is the
     * index of the run's last sample, and pulse and destPower come from that same sample.
     * bloodPressure holds the last reading matched to the run, or null.
     */
    private static final class BikeTableRow {
        int timeIndex;
        int step;
        int destPower;
        int pulse;
        BloodPressureData bloodPressure;
    }

    /**
     * Groups the bike samples into step rows, then attaches blood pressure readings from getBeats
     * to those rows. Both describePoint and fillBikeTable rebuild the list through this method, so
     * both see the same row boundaries.
     */
    private static List buildBikeRows(SignalDataProcessor processor) {
        List list = new ArrayList();
        List data = processor.getBikeSamples();
        // Null or empty samples yield an empty list, and the blood pressure pass is skipped.
        if ((data == null) || (data.size() == 0)) {
            return list;
        }

        // The first row is created up front with the first sample's step, so the loop opens a new
        // row only when the step changes.
        BikeTableRow row = new BikeTableRow();
        row.step = ((BikeData) data.get(0)).getStep();
        list.add(row);

        for (int i = 0; i < data.size(); ++i) {
            BikeData bd = (BikeData) data.get(i);
            if (row.step != bd.getStep()) {
                row = new BikeTableRow();
                list.add(row);
            }
            // Each pass overwrites the current row, so it ends up holding the values of the last
            // sample in its run.
            row.pulse = bd.getPulse();
            row.destPower = bd.getDestPower();
            row.step = bd.getStep();
            row.timeIndex = i;
        }

        // Second pass: the row iterator only moves forward. A reading whose time is not past the
        // current row's end is attached to the current row, even if an earlier row would also fit.
        Iterator it = list.iterator();
        if (it.hasNext()) {
            row = (BikeTableRow) it.next();
            data = processor.getBeats();
            for (Iterator i = data.iterator(); i.hasNext(); ) {
                BloodPressureData bpd = (BloodPressureData) i.next();
                // Advances to the first row whose timeIndex is at least the reading's time. With
                // steps 0,0,1,1,1,-1 the rows end at 1, 4 and 5, so a reading at time 3 lands on
                // the step-1 row. Readings past the last row stay on the last row, and a later
                // reading on the same row replaces the earlier one.
                while ((bpd.getTime() > row.timeIndex) && it.hasNext())
                    row = (BikeTableRow) it.next();
                row.bloodPressure = bpd;
            }
        }
        return list;
    }

    /**
     * Returns an empty string for a null date and for years up to 1900, so unset or placeholder
     * dates print blank.
     */
    private String formatDate(Date date) {
        if (date == null) return "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.get(Calendar.YEAR);
        if (calendar.get(Calendar.YEAR) > 1900)
            return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(calendar.getTime());
        else
            return "";
    }

    /**
     * Uses the same year cutoff as formatDate but has no null check, so callers must pass a date.
     */
    private String formatDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.get(Calendar.YEAR);
        if (calendar.get(Calendar.YEAR) > 1900)
            return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(calendar.getTime());
        else
            return "";
    }

    @Override
    public String getDocumentName() {
        // The file name is built from the patient name and the record time only; the empty strings
        // fill the remaining arguments of buildFileName.
        return AppUtils.buildFileName("", patientInfo.name, printParam.recordTime, "");
    }

    @Override
    protected PrintCustomContent.PrintPageAdapter getAdapter() {
        // Layouts are inflated through themedContext so page views get that context's theme, while
        // strings are read from appContext.
        return new EcgPrintAdapter(LayoutInflater.from(themedContext));
    }

    /**
     * Supplies page views, headers and footers to PrintCustomContent. Position 0 is the title page
     * when printTitle is set, and every later position is one ECG slice.
     */
    private class EcgPrintAdapter implements PrintCustomContent.PrintPageAdapter {
        private final LayoutInflater inflater;

        public EcgPrintAdapter(LayoutInflater inflater) {
            super();
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // Adds, for each selected interval, its length divided by sliceSamples rounded up, and
            // an empty interval still takes one page. For example, 15000 samples at 7000 per page
            // gives ceil(2.14) = 3 pages. getSelectedInterval must use the same rule or the page
            // count and the slices fall out of step.
            int count = getTitlePageCount();
            for (Interval i : printParam.selectedIntervals) {
                int pages = i.length() == 0 ? 1 : (int) Math.ceil((double) i.length() / sliceSamples);
                count += pages;
            }
            return count;
        }

        private int getTitlePageCount() {
            return printParam.printTitle ? 1 : 0;
        }

        private void fillPatientInfo(View view) {
            TextView textView;
            textView = view.findViewById(R.id.organization);
            textView.setText(patientInfo.organization);
            textView = view.findViewById(R.id.organizationAddress);
            textView.setText(patientInfo.organisationAddress);
            textView = view.findViewById(R.id.organizationPhone);
            textView.setText(patientInfo.organisationPhone);

            textView = view.findViewById(R.id.name);
            textView.setText(patientInfo.name);
            textView = view.findViewById(R.id.gender);
            // Gender code 0 prints the male string, 1 prints the female string, and any other
            // value prints n/a.
            if (patientInfo.gender == 0)
                textView.setText(appContext.getString(R.string.male));
            else if (patientInfo.gender == 1)
                textView.setText(appContext.getString(R.string.female));
            else
                textView.setText("n/a");
            textView = view.findViewById(R.id.weight);
            // A weight or height of zero or less is treated as unknown and left blank.
            if (patientInfo.weight > 0)
                textView.setText(appContext.getString(R.string.weight_pattern, patientInfo.weight));
            else
                textView.setText("");
            textView = view.findViewById(R.id.height);
            if (patientInfo.height > 0)
                textView.setText(appContext.getString(R.string.height_pattern, patientInfo.height));
            else
                textView.setText("");
            textView = view.findViewById(R.id.birthdate);
            textView.setText(formatDate(patientInfo.birthdate));
            textView = view.findViewById(R.id.phone);
            textView.setText(patientInfo.phone);
            textView = view.findViewById(R.id.note);
            textView.setText(patientInfo.note);
            textView = view.findViewById(R.id.id_code);
            textView.setText(patientInfo.idCode);
            textView = view.findViewById(R.id.email);
            textView.setText(patientInfo.email);

            textView = view.findViewById(R.id.description);
            textView.setText(printParam.recordComment);
            textView = view.findViewById(R.id.record_time);
            textView.setText(formatDateTime(printParam.recordTime));
            textView = view.findViewById(R.id.cable_type);
            // Cable type 13 is labelled with the precordial V-lead string and every other type
            // with the limb lead string, followed by the cable's entry in CABLES_MAP.
            textView.setText(String.format("%s, %s",
                    appContext.getString((printParam.recordCableType == 13 ? R.string.precordial_v_leads : R.string.limb_ba_leads)),
                    Cable.CABLES_MAP.get(printParam.recordCableType).toString()));
            textView = view.findViewById(R.id.start_code);
            textView.setText(AppUtils.getErrorMessage(appContext, printParam.recordStartCode));
            textView = view.findViewById(R.id.record_duration);
            // Whole seconds of recording, or 0 when the rate is not positive. For example, 3725 s
            // gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3720 = 5, printed as 01:02:05.
            int duration = processor.getSampleRate() > 0 ? processor.getSampleTotal() / processor.getSampleRate() : 0;
            textView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.SECONDS.toHours(duration),
                    TimeUnit.SECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(duration)),
                    TimeUnit.SECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))
            ));
            textView = view.findViewById(R.id.recorder);
            textView.setText(printParam.recorder);
        }

        /**
         * Shows a dash for a missing value and the bold number otherwise. A view missing from the
         * row layout is skipped rather than dereferenced.
         */
        private void setAmplitudeText(TextView textView, Integer amplitude) {
            Spanned spanned = FileUtils.fromHtml(
                    amplitude == null
                            ? "-" :
                            String.format(Locale.ROOT, "<b>%s</b>", amplitude));
            if (textView != null)
                textView.setText(spanned, TextView.BufferType.SPANNABLE);
        }
        /**
         * Produces the same text as setAmplitudeText; it is used for the single values of the main
         * table.
         */
        private void setValueText(TextView textView, Integer value) {
            Spanned spanned = FileUtils.fromHtml(
                    value == null
                            ? "-" :
                            String.format(Locale.ROOT, "<b>%s</b>", value));
            if (textView != null)
                textView.setText(spanned, TextView.BufferType.SPANNABLE);
        }
        /**
         * Fills the inference tables, the main interval table and the per-lead amplitude table.
         * Each table is looked up and skipped when the layout lacks it, and each non-empty table
         * ends with an empty spacer row.
         */
        private void fillParameters(View view) {
            TableLayout reportTable;
            // When parameters are disabled or absent, the whole report block is hidden and none of
            // the tables below are touched.
            if (!printParam.printEcgParameters || ecgParameters == null) {
                RelativeLayout tableBlock = view.findViewById(R.id.report_block);
                tableBlock.setVisibility(View.GONE);
                return;
            }

            // The inference block is hidden when there is no inference result; layouts without the
            // block skip this part entirely.
            ViewGroup tableBlock = view.findViewById(R.id.gpimx_block);
            if (tableBlock != null){
                if (ecgParameters.getGpimxInference() == null){
                    tableBlock.setVisibility(View.GONE);
                }
                else{
                    reportTable = view.findViewById(R.id.gpimx_minnesota_table);
                    List<EcgParameters.GpimxMinnesotaCode> cc = ecgParameters.getGpimxInference().getMinnesota_codes();
                    // An empty code list hides the Minnesota table. Otherwise each code becomes a
                    // row titled with its group name and code, and the row value is the code's
                    // name or a dash.
                    if (cc.isEmpty()) {
                        reportTable.setVisibility(View.GONE);
                    }
                    else {
                        for (EcgParameters.GpimxMinnesotaCode code : cc) {
                            TableRow tableRow = (TableRow) inflater.inflate(R.layout.print_table_row, null);
                            ((TextView) tableRow.findViewById(R.id.title)).setText(String.format(Locale.ROOT, "%s, %s", GpimxInferenceUtils.getGroupName(appContext, code.getCode()), code.getCode()));
                            TextView textView = tableRow.findViewById(R.id.value);
                            String text = GpimxInferenceUtils.getNameForCode(appContext, code.getCode_id());
                            textView.setText(text == null ? "-" : text);
                            reportTable.addView(tableRow);
                        }
                        TableRow tableRow = (TableRow) inflater.inflate(R.layout.print_table_empty_row, null);
                        reportTable.addView(tableRow);
                    }

                    reportTable = view.findViewById(R.id.gpimx_syndromic_table);
                    List<EcgParameters.GpimxSyndromicCode> sc = ecgParameters.getGpimxInference().getSyndromic_codes();
                    if (sc.isEmpty()) {
                        reportTable.setVisibility(View.GONE);
                    }
                    else {
                        for (EcgParameters.GpimxSyndromicCode code : sc) {
                            // Codes with no value are skipped, so this table can end up holding
                            // only the closing empty row.
                            if (code.getCode() == null)
                                continue;
                            TableRow tableRow = (TableRow) inflater.inflate(R.layout.print_gpimx_syndrom_row, null);
                            ((TextView) tableRow.findViewById(R.id.syndrom_code)).setText(FileUtils.formatInt(code.getCode()));
                            TextView textView = tableRow.findViewById(R.id.value);
                            String text = GpimxInferenceUtils.getDetailForCode(appContext, code.getCode());
                            textView.setText(text == null ? "-" : text);
                            reportTable.addView(tableRow);
                        }
                        TableRow tableRow = (TableRow) inflater.inflate(R.layout.print_table_empty_row, null);
                        reportTable.addView(tableRow);
                    }
                }
            }

            reportTable = view.findViewById(R.id.main_table);
            if (reportTable != null){
                // The main table is a single inflated row holding every single-value field. Each
                // group is filled only when its source object exists; otherwise the layout's own
                // text stays.
                TableRow tableRow = (TableRow) inflater.inflate(R.layout.print_main_table, null);
                reportTable.addView(tableRow);

                TextView textView = tableRow.findViewById(R.id.heart_rate);
                if (ecgParameters.getHrvParameters() != null)
                    setValueText(textView, ecgParameters.getHrvParameters().getAverageHr());

                if (ecgParameters.getTimeParameters() != null) {
                    textView = tableRow.findViewById(R.id.QRS_width);
                    setValueText(textView, ecgParameters.getTimeParameters().getQrsWidth());
                    textView = tableRow.findViewById(R.id.PR);
                    setValueText(textView, ecgParameters.getTimeParameters().getPr());
                    textView = tableRow.findViewById(R.id.PP);
                    setValueText(textView, ecgParameters.getTimeParameters().getPp());
                    textView = tableRow.findViewById(R.id.axis);
                    Integer axisAngle = ecgParameters.getTimeParameters().getAxisAngle();
                    // The axis always carries a degree sign, shown after the bold angle or after a
                    // dash when the angle is unknown.
                    Spanned spanned = FileUtils.fromHtml(
                            axisAngle == null
                                    ? String.format(Locale.ROOT, "-%s", "\u00b0") :
                                    String.format(Locale.ROOT, "<b>%s</b>%s", axisAngle, "\u00b0"));
                    if (textView != null)
                        textView.setText(spanned, TextView.BufferType.SPANNABLE);
                    textView = tableRow.findViewById(R.id.QTq);
                    setValueText(textView, ecgParameters.getTimeParameters().getQt());
                    textView = tableRow.findViewById(R.id.QTcBazett);
                    setValueText(textView, ecgParameters.getTimeParameters().getQtc());
                    textView = tableRow.findViewById(R.id.QTcFridericia);
                    setValueText(textView, ecgParameters.getTimeParameters().getQtcf());
                }
                tableRow = (TableRow) inflater.inflate(R.layout.print_table_empty_row, null);
                reportTable.addView(tableRow);
            }

            reportTable = view.findViewById(R.id.amplitude_table);
            if (reportTable != null){
                // A null amplitude map hides the table. Otherwise one row is added per lead, in
                // the iteration order of the map's values.
                if (ecgParameters.getAmplitudes() == null) {
                    reportTable.setVisibility(View.GONE);
                }
                else {
                    for (EcgParameters.Amplitudes amplitude : ecgParameters.getAmplitudes().values()) {
                        TableRow tableRow = (TableRow) inflater.inflate(R.layout.print_table_row_amplitudes, null);

                        TextView textView = tableRow.findViewById(R.id.amplitude_lead);
                        Spanned spanned = FileUtils.fromHtml(String.format(Locale.ROOT, "<b>%s</b>", amplitude.getLead()));
                        textView.setText(spanned, TextView.BufferType.SPANNABLE);
                        setAmplitudeText(tableRow.findViewById(R.id.amplitude_P), amplitude.getP());
                        setAmplitudeText(tableRow.findViewById(R.id.amplitude_Q), amplitude.getQ());
                        setAmplitudeText(tableRow.findViewById(R.id.amplitude_R), amplitude.getR());
                        setAmplitudeText(tableRow.findViewById(R.id.amplitude_S), amplitude.getS());
                        setAmplitudeText(tableRow.findViewById(R.id.amplitude_T), amplitude.getT());
                        setAmplitudeText(tableRow.findViewById(R.id.amplitude_J), amplitude.getJ());
                        setAmplitudeText(tableRow.findViewById(R.id.amplitude_J40), amplitude.getJ40());
                        setAmplitudeText(tableRow.findViewById(R.id.amplitude_J80), amplitude.getJ80());

                        reportTable.addView(tableRow);
                    }
                    TableRow tableRow = (TableRow) inflater.inflate(R.layout.print_table_empty_row, null);
                    reportTable.addView(tableRow);
                }
            }
        }

        /**
         * Prints the bike protocol as a table of step rows from buildBikeRows, showing step,
         * power, time, pulse, blood pressure and expense. Long protocols are thinned so the table
         * stays short, while the first and peak workout rows and the last row are kept.
         */
        private void fillBikeTable(View view) {
            if (!processor.hasBikeData()) {
                RelativeLayout tableBlock = view.findViewById(R.id.bike_data_block);
                tableBlock.setVisibility(View.GONE);
                return;
            }

            TableRow tableRow;
            TableLayout bikeTable = view.findViewById(R.id.bikeTable);
            if (bikeTable != null) {
                List rows = buildBikeRows(processor);
                // The highest workout step is found first so that its rows survive the thinning
                // below.
                int maxStep = 0;
                for (Iterator it = rows.iterator(); it.hasNext(); ) {
                    BikeTableRow row = (BikeTableRow) it.next();
                    if (row.step > maxStep) maxStep = row.step;
                }

                // Thinning applies only above 10 rows. For example, rest, steps 1 to 12 and one
                // recovery row make 14 rows, and the printed rows are rest, step 1, step 12 and
                // recovery.
                boolean skipRows = rows.size() > 10;

                int prevTime = 0;
                boolean workout = false;
                for (int i = 0; i < rows.size(); ++i) {
                    BikeTableRow row = (BikeTableRow) rows.get(i);

                    // The test runs before workout is set for the current row, so the first
                    // workout row always prints, as do the rest rows before it.
                    if (skipRows && (workout && (i != (rows.size() - 1)) && (row.step != maxStep)) )
                        continue;

                    String step;
                    String power;
                    // Step 0 is rest with power 0, negative steps are recovery with blank power,
                    // and positive steps print their number and target power and switch thinning
                    // on.
                    if (row.step == 0) {
                        step = appContext.getString(R.string.table_rest);
                        power = "0";
                    } else if (row.step < 0) {
                        step = appContext.getString(R.string.table_recovery);
                        power = "";
                    } else {
                        step = FileUtils.formatInt(row.step);
                        power = FileUtils.formatInt(row.destPower);
                        workout = true;
                    }

                    tableRow = (TableRow) inflater.inflate(R.layout.print_table_row_bike, null);
                    ((TextView) tableRow.findViewById(R.id.col_step)).setText(step);
                    ((TextView) tableRow.findViewById(R.id.col_power)).setText(power);
                    ((TextView) tableRow.findViewById(R.id.col_time)).setText(FileUtils.formatTime(row.timeIndex - prevTime));
                    ((TextView) tableRow.findViewById(R.id.col_pulse)).setText(FileUtils.formatInt(row.pulse));
                    TextView tv = tableRow.findViewById(R.id.col_blood_pressure);
                    if (row.bloodPressure != null) {
                        tv.setText(String.format(Locale.ROOT, "%d/%d",
                                row.bloodPressure.getSysBp(), row.bloodPressure.getDiaBp()));
                        tv = tableRow.findViewById(R.id.col_expense);
                        // Expense is systolic pressure times pulse divided by 100 in integer math,
                        // so 150 and 120 give 180. Rows without a reading leave both the pressure
                        // and expense columns as inflated.
                        tv.setText(FileUtils.formatInt(row.bloodPressure.getSysBp() * row.pulse / 100));
                    }
                    bikeTable.addView(tableRow);

                    // prevTime moves only on printed rows, so a row printed after skipped ones
                    // shows the span since the last printed row ended, including the skipped
                    // steps.
                    prevTime = row.timeIndex;

                }
            }
        }

        /**
         * Hides the chart block without bike data. Otherwise it hands the graph the raw samples,
         * the protocol as target power, the submaximal pulse and the blood pressure readings.
         */
        private void fillBikeGraph(View view) {
            if (!processor.hasBikeData()) {
                RelativeLayout tableBlock = view.findViewById(R.id.bike_chart_block);
                tableBlock.setVisibility(View.GONE);
                return;
            }
            BikeGraphView bikeGraphView = view.findViewById(R.id.bikeGraphView);
            if (bikeGraphView != null) {
                BikeParameters params = processor.getParameters();
                bikeGraphView.setBikeData(processor.getBikeSamples());
                bikeGraphView.setDestPower(params.protocol);
                bikeGraphView.setMaxPulse(params.submaxPulse);
                bikeGraphView.setBpData(processor.getBeats());
            }
        }

        /**
         * The two HrView instances share the processor; the first is switched to heart-rate mode
         * and the second is not.
         */
        private void fillHrViews(View view) {
            HrView hrAnalysisView = view.findViewById(R.id.hrv_hr_view);
            if (hrAnalysisView != null) {
                hrAnalysisView.setHrMode(true);
                hrAnalysisView.setEcgDataProcessor(processor);
            }

            hrAnalysisView = view.findViewById(R.id.hrv_hrv_view);
            if (hrAnalysisView != null) {
                hrAnalysisView.setHrMode(false);
                hrAnalysisView.setEcgDataProcessor(processor);
            }
        }

        /**
         * Fills every section of the title layout in turn. fillParameters, fillBikeTable and
         * fillBikeGraph hide their own blocks when there is nothing to show, and the page height
         * goes to fillFooter as its pageNum argument.
         */
        private View createTitlePage(ViewGroup parent, int pageHeightMm) {
            View view = inflater.inflate(R.layout.print_page_title, parent, false);
            fillPatientInfo(view);
            fillParameters(view);
            fillBikeTable(view);
            fillBikeGraph(view);
            fillHrViews(view);
            fillFooter(view, pageHeightMm);
            return view;
        }

        /**
         * The caller passes whole seconds, so multiplying by 1000 restores milliseconds truncated
         * to the second. For example, a slice at 12345 ms arrives as 12 and is shown as the record
         * time plus 12000 ms. The length is shown in fractional seconds.
         */
        private String describeTimeRange(int startMs, int lengthMs) {
            String start = formatTime(FileUtils.addMilliseconds(startMs * 1000, printParam.recordTime));
            return String.format(Locale.ROOT, "%s (%s)", start, appContext.getString(R.string.pattern_time_period,
                    FileUtils.formatSeconds((float) lengthMs / 1000)));
        }

        /**
         * Describes the bike state at a sample index: the step or phase, pulse, blood pressure and
         * the index formatted as time. It returns an empty string when there are no samples or the
         * index is past their end.
         */
        private String describePoint(int startMs) {
            List samples = processor.getBikeSamples();
            if (samples == null || startMs >= samples.size())
                return "";

            List rows = buildBikeRows(processor);
            int pulse = ((BikeData) samples.get(startMs)).getPulse();
            String time = FileUtils.formatTime(startMs);
            int destPower = 0;
            int step = -1;
            BloodPressureData bloodPressure = null;
            // Takes the first row whose timeIndex is greater than the index, or the last row when
            // none is. An index equal to a row's end therefore reports the following row.
            for (Iterator it = rows.iterator(); it.hasNext(); ) {
                BikeTableRow row = (BikeTableRow) it.next();
                destPower = row.destPower;
                step = row.step;
                bloodPressure = row.bloodPressure;
                if (startMs < row.timeIndex)
                    break;
            }

            String result;
            // Step 0 reads as rest, negative steps as recovery, and positive steps use the power
            // string with the step and target power.
            if (step == 0)
                result = appContext.getString(R.string.rest);
            else if (step < 0)
                result = appContext.getString(R.string.recovery);
            else
                result = appContext.getString(R.string.power, step, destPower);

            // Pulse is appended only when positive and blood pressure only when a reading was
            // matched; the index time goes last, in brackets.
            if (pulse > 0)
                result = String.format(Locale.ROOT, "%s, %s", result, appContext.getString(R.string.pulse, pulse));
            if (bloodPressure != null)
                result = String.format(Locale.ROOT, "%s, %s", result, appContext.getString(R.string.blood_presure,
                        bloodPressure.getSysBp(), bloodPressure.getDiaBp()));

            return String.format(Locale.ROOT, "%s [%s]", result, time);

        }

        /**
         * With bike data the slice is described by the bike state at its start; otherwise by clock
         * time and length.
         */
        private String describeSlice(int startMs, int lengthMs) {
            if (processor.hasBikeData()) {
                return describePoint(startMs);
            } else {
                return describeTimeRange(startMs, lengthMs);
            }
        }

        /**
         * Estimates heart rate from the beats inside the interval using a trimmed mean of RR
         * intervals. Returns 0 when there is no interval or fewer than two beats.
         */
        private int estimateHeartRate(int length, Interval inter) {
            int result = 0;
            length = Math.min(length, (int) (processor.getSampleRate() * pageWidthMm / printParam.sweepSpeed));
            if (inter != null) {
                List beats = processor.readBeats(inter.start, inter.end, null);
                List rr = new ArrayList();
                if (beats.size() > 0) {
                    for (int i = 1; i < beats.size(); ++i) {
                        int rrInt = ((SignalDataProcessor.Beat) beats.get(i)).position - ((SignalDataProcessor.Beat) beats.get(i - 1)).position;
                        rr.add(rrInt);
                    }
                    Collections.sort(rr);
                    // With 4 or more intervals, the lowest and highest quarters are removed. For
                    // example, sorted RR 700,800,800,800,900 has qrt 1, leaving 800,800,800.
                    if (rr.size() >= 4) {
                        //purge Q1 and Q3 by length
                        int qrt = rr.size() / 4;
                        for (int q = qrt; q > 0; --q) {
                            rr.remove(0);
                        }
                        // Calling remove(last) qrt times drops the tail, because each removal
                        // shifts the next tail element into that index.
                        int last = rr.size() - qrt;
                        for (int q = qrt; q > 0; --q) {
                            rr.remove(last);
                        }
                    }
                    int sum = 0;
                    for (int i = 0; i < rr.size(); ++i)
                        sum += (int) rr.get(i);
                    // Uses an integer mean, then 60000 / mean, so a mean of 800 gives 75.
                    result = rr.size() != 0 ? (60000 / (sum / rr.size())) : 0;
                }
            }
            return result;
        }

        /**
         * Builds one ECG page: the slice for this position is converted to milliseconds and
         * configured on the trace view, with a heart rate estimate and labels for sensitivity,
         * sweep speed and filters.
         */
        private View createEcgPage(int pos, ViewGroup parent) {
            TextView textView;
            int sliceStartMs = 0;
            int sliceLengthMs = 0;
            View view = inflater.inflate(R.layout.print_page_ecg, parent, false);
            textView = view.findViewById(R.id.shortDescription);
            // A null interval leaves the start and length at 0 and the description text unset.
            Interval interval = getSelectedInterval(pos);
            if (interval != null) {
                sliceStartMs = samplesToMs(interval.start);
                sliceLengthMs = samplesToMs(interval.length());
            }

            RecViewPrint ecgView = view.findViewById(R.id.recview);
            if (ecgView != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                // The dot-grid preference falls back to the app's boolean resource when the user
                // has not set it.
                ecgView.setUseMmDots(preferences.getBoolean("print_use_dots", appContext.getResources().getBoolean(R.bool.print_use_dots)));
                ecgView.setEcgDataProcessor(processor);
                if (interval != null) {
                    // sliceStartMs / 1000 is passed as describeSlice's start value. With bike
                    // data, describePoint uses it as an index into the bike samples.
                    textView.setText(describeSlice(sliceStartMs / 1000, sliceLengthMs));
                    ecgView.setStartTimeCount(sliceStartMs);
                    ecgView.setLengthTimeCount(sliceLengthMs);
                }
                ecgView.setSweepSpeed(printParam.sweepSpeed);
                ecgView.setSensitivity(printParam.sensitivity);
                // Trace height per channel depends on the channel count: 6 channels get 18, 7 get
                // 16, and any other count gets 20.
                switch (processor.getChannelCount()) {
                    case 6:
                        ecgView.setSliceHeight(18);
                        break;
                    case 7:
                        ecgView.setSliceHeight(16);
                        break;
                    default:
                        ecgView.setSliceHeight(20);

                }
                ecgView.setSliceWidth(pageWidthMm);
            }

            // A zero estimate hides the heart-rate label.
            int hr = estimateHeartRate(sliceLengthMs, interval);
            textView = view.findViewById(R.id.shortHeartRate);
            if (hr != 0) {
                textView.setText(appContext.getString(R.string.pattern_heart_rate_sample_print, hr));
            } else {
                textView.setText(appContext.getString(R.string.id_not_found_header));
                textView.setVisibility(View.GONE);
            }

            TextView textViewSens = view.findViewById(R.id.textViewSens);
            TextView textViewRecordTime = view.findViewById(R.id.textViewRecordTime);
            TextView textViewFilter = view.findViewById(R.id.textViewFilter);
            // Sensitivity and sweep speed are printed as raw numbers, and filterStatus is turned
            // into text by AppUtils.describeFlags.
            textViewSens.setText(appContext.getString(R.string.pattern_ecg_sensitivity,
                    String.valueOf(printParam.sensitivity)));
            textViewRecordTime.setText(appContext.getString(R.string.pattern_time_sweep,
                    String.valueOf(printParam.sweepSpeed)));
            textViewFilter.setText(appContext.getString(R.string.pattern_filters,
                    AppUtils.describeFlags(appContext, printParam.filterStatus)));
            return view;
        }

        @Override
        public View getView(int pos, ViewGroup parent, int pageWidthMm, int pageHeightMm) {
            View view;

            if (pos < getTitlePageCount()) {
                //add title page
                view = createTitlePage(parent, pageHeightMm);
            } else {
                //add ECG page
                view = createEcgPage(pos, parent);
            }

            return view;
        }

        @Override
        public View getHeaderView(ViewGroup parent, int pageNum, int pageCount) {
            TextView textView;
            View view = null;
            if (!(pageNum <= 0 && printParam.printTitle)){
                view = inflater.inflate(R.layout.print_page_header, parent, false);
                textView = view.findViewById(R.id.organization);
                textView.setText(patientInfo.organization);
                textView = view.findViewById(R.id.name);
                textView.setText(patientInfo.name);
                textView = view.findViewById(R.id.record_date);
                textView.setText(formatDate(printParam.recordTime));
                textView = view.findViewById(R.id.doctor);
                textView.setText(patientInfo.doctor);
            }
            return view;
        }

        @Override
        public View getFooterView(ViewGroup parent, int pageNum, int pageCount) {
            TextView textView;
            View view = inflater.inflate(R.layout.print_page_footer, parent, false);
            textView = view.findViewById(R.id.version);
            // Every footer shows the app version, the time the view is built and a 1-based page
            // number.
            textView.setText(appContext.getString(R.string.header_app_version, appVersion));
            textView = view.findViewById(R.id.generateTimestamp);
            textView.setText(formatDateTime(Calendar.getInstance().getTime()));
            textView = view.findViewById(R.id.page);
            textView.setText(appContext.getString(R.string.page_num, pageNum + 1, pageCount));

            textView = view.findViewById(R.id.comment);
            // The record comment appears in footers only when there is no title page, because the
            // title page already shows it in its description field.
            if (printParam.printTitle)
                textView.setText("");
            else
                textView.setText(printParam.recordComment);

            return view;
        }

        /**
         * Shows the doctor between slashes, or a blank signature line when the name is empty or
         * null, and fills the conclusion. Any non-negative pageNum stretches the conclusion view
         * to MATCH_PARENT.
         */
        private void fillFooter (View view, int pageNum){
            TextView textView;
            textView = view.findViewById(R.id.doctor);
            if (patientInfo.doctor != null && !patientInfo.doctor.isEmpty())
                textView.setText(String.format("/%s/", patientInfo.doctor));
            else
                textView.setText("/                      /");
            textView = view.findViewById(R.id.conclusion);
            textView.setText(printParam.conclusion);
            if (pageNum >= 0){
                textView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }

        /**
         * Maps a page position to its slice of a selected interval, or null past the last page.
         * For example, with a title page, interval 1000 to 16000 and 7000 samples per page,
         * position 3 becomes 2, so the start is 1000 + 14000 = 15000 and the end is min(16000,
         * 22000) = 16000.
         */
        private Interval getSelectedInterval(int pos) {
            Interval result = null;
            pos -= getTitlePageCount();
            for (Interval i : printParam.selectedIntervals) {
                if (pos < 0)
                    break;
                int pages = i.length() == 0 ? 1 : (int) Math.ceil((double) i.length() / sliceSamples);
                if (pos >= pages) {
                    pos -= pages;
                    continue;
                }
                int start = i.start + pos * sliceSamples;
                int end = i.end;
                // A slice ends at the interval end or one page later, whichever comes first. An
                // empty or reversed interval gets a full page-width slice from its start.
                if ((end - start) > 0)
                    end = Math.min(end, start + sliceSamples);
                else
                    end = start + sliceSamples;
                result = new Interval(start, end);
                break;
            }
            return result;
        }

    }
}
