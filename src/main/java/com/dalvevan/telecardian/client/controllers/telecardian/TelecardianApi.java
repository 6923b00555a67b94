/*
 * Builds request URLs for server actions, runs each request as an AsyncTask on the shared serial
 * executor, and turns the XML reply into small result objects with android.sax listeners. Each
 * public method calls buildUrls to get an ordered list of fallback URLs (https then http on
 * Lollipop and later, only http before). It then starts an anonymous DownloadTask whose
 * parseStream picks the matching parser. DownloadTask sends a GET to each URL in turn and keeps
 * the first reply that downloads and parses, leaving the last exception in error when all fail.
 * File uploads go through UploadFileTask instead, which retries with growing pauses until a
 * multipart upload returns a response or the task is cancelled. The public methods return void and
 * hand the caller's callback to the task.
 */
package com.dalvevan.telecardian.client.controllers.telecardian;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.sax.Element;
import android.sax.RootElement;
import android.text.TextUtils;
import android.util.Xml;

import com.dalvevan.telecardian.client.utils.NetworkTask;
import com.dalvevan.utils.MultipartUploader;
import com.dalvevan.utils.ParseUtils;
import com.dalvevan.utils.ProgressCallback2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Every member is static, so the class is used only through its static request methods and the
 * parsers they share.
 */
public class TelecardianApi {

    /**
     * Each scheme constant is paired with a port suffix. buildUrls joins TC_HOST with that suffix
     * to form the default authority, and tcHost lets a system property replace it.
     */
    private final static String TC_PATH = "tc";
    private final static String TC_HOST = "server.example";
    private final static String TC_80 = "http";
    private final static String TC_PORT80 = ":8080";
    private final static String TC_440 = "https";
    private final static String TC_PORT440 = ":8088";
    /** System properties telecardian.https and telecardian.http point the server's two addresses (host:port) elsewhere in runs and tests. */
    private static String tcHost(String scheme, String hostPort) { return System.getProperty("telecardian." + scheme, hostPort); }

    // URL
    private static final String URL_PUTFILE = "p_putfile";
    private static final String URL_ADD_REGISTRATION = "u_reg_add";              ///<Model=value1&RegNo=value2
    private static final String URL_REG_STATUS = "q_reg_status";                  ///<Model=value1&RegNo=value2
    /** Start analyzing a record; query parameters Model, RegNo, RecNo and EventType */
    private static final String URL_I_RECORD_PROCESSING_SEND  ="i_record_processing_send";
    /**
     * Both valid-date actions send Model and RegNo, and their replies are read as a SelReg element
     * under RS by parseSelRecorderStatus.
     */
    private static final String URL_REG_VALID_DATE = "u_reg_valid_date_bonus_month";
    private static final String URL_REG_VALID_DATE_ANALYSIS = "u_reg_valid_date_analysis_bonus_month";

    /**
     * The two printer actions take the printer Address. i_printer returns a prGUID and
     * q_printer_status returns a Status.
     */
    private static final String URL_CHECK_PRINTER_ADDRESS = "i_printer";                      ///<Address=value1
    private static final String URL_GET_PRINTER_STATUS = "q_printer_status";      ///<Address=value1
    /**
     * The courses query is sent with no parameters besides act.
     */
    private static final String URL_COURSES = "q_courses";

    private static final String URL_SERVICES_BY_CODE = "q_services_code";      ///<Code=value1

    /**
     * Base for every GET request. It tries the given URLs in order and turns the first successful
     * body into Result through parseStream. Subclasses supply only the parser.
     */
    abstract static class DownloadTask<Result> extends NetworkTask<String, Result> {
        /**
         * Kept as a field so that cancel(), called from another thread, can disconnect a request
         * that is still in progress. download() clears it when it finishes.
         */
        protected HttpURLConnection connection;

        DownloadTask(ProgressCallback2 callback) {
            super(callback);
        }

        /**
         * Returns Object, and doInBackground casts it back to Result. Progress is published in
         * stages: 1 before opening, 2 after connecting, and 3 with 0 before parsing. Any failure
         * is thrown so that the caller can move on to the next URL.
         */
        private Object download(URL url) throws IOException, org.xml.sax.SAXException {

            Result result = null;

            InputStream stream = null;
            try {

                publishProgress(1);

                // The protocol check only picks which connection type to cast to. From here on,
                // both cases are handled as a plain HttpURLConnection in the same field.
                if (TextUtils.equals(url.getProtocol(), "https")) {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    connection = urlConnection;
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }

                // A host that never accepts the connection fails after 15 s, and each blocking
                // read gives up after 15 s of silence. Either way the loop in doInBackground can
                // move on to the next URL.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                // Starts the query
                connection.connect();
                publishProgress(2);
                int responseCode = connection.getResponseCode();
                // Only 200 is accepted. Any other code, including other 2xx codes, becomes an
                // IOException, and the next URL is tried.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }
                // Retrieve the response body as an InputStream.
                stream = connection.getInputStream();

                publishProgress(3, 0);

                // A null stream skips parsing, so null is returned without an error, and
                // doInBackground stops there without trying other URLs.
                if (stream != null) {
                    result = parseStream(stream);
                }
            } finally {
                // Runs even when parsing throws. The stream is closed and the connection
                // disconnected and nulled, so a later cancel() does not touch a finished
                // connection.
                if (stream != null) {
                    stream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }

            return result;
        }

        /**
         * Called on the background thread with the open response body, which download closes
         * afterward. Anything it throws is recorded by doInBackground, and the next URL is then
         * tried.
         */
        abstract Result parseStream(InputStream stream) throws IOException, SAXException;

        /**
         * cancel(true) interrupts the worker thread. Disconnecting the live connection is what
         * breaks a read that is blocked on the socket, because an interrupt alone does not unblock
         * it.
         */
        @Override
        public void cancel() {
            cancel(true);
            if (connection != null)
                connection.disconnect();
        }

        /**
         * Returns on the first URL that yields a result, even a null one, without trying the rest.
         * Example: if https throws an IOException and http then succeeds, error is reset to null
         * and the http result is returned. If every URL fails, null is returned and error holds
         * the last exception. Once cancelled, the remaining URLs are skipped.
         */
        @Override
        protected Result doInBackground(String... urls) {

            Result result = null;
            if (urls != null) {
                for(String url: urls) {

                    try {
                        // Cleared before each attempt, so a success after an earlier failure does
                        // not leave a stale error behind.
                        error = null;
                        if(!isCancelled())
                            return (Result)download(new URL(url));
                    } catch (Exception e) {
                        e.printStackTrace();
                        error = e;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. With no connectivity the callback is
            // told, and the task is cancelled, so doInBackground skips every URL and returns null.
            if(!checkConnectivity()) {
                callback.onNetworkUnavailable();
                cancel(true);
            }
        }

    }

    /**
     * Child processing
     */

    public final static class CoursesResult {
        /**
         * One entry is made per Curr element. Missing ID or Currency attributes stay null.
         */
        public String id;
        public String currency;
        public float rate;

    }

    /**
     * The Rate attribute may use a comma as the decimal separator. For example, "1,25" becomes
     * "1.25" and then 1.25f. A value that does not parse falls back to 0.
     */
    private static void readCourse(List<CoursesResult> courses, Attributes attributes) {
        CoursesResult r = new CoursesResult();
        courses.add(r);
        r.id = attributes.getValue("ID");
        r.currency = attributes.getValue("Currency");
        r.rate = ParseUtils.toFloat(attributes.getValue("Rate").replace(",", "."), 0);
    }

    /**
     * Only Curr elements directly under the RS root are collected, in document order, so other
     * elements are ignored. An empty list is returned when there are none, and malformed XML
     * throws SAXException from Xml.parse.
     */
    private static List<CoursesResult> parseCourses(InputStream stream) throws IOException, SAXException {

        RootElement root = new RootElement("RS");
        Element curr = root.getChild("Curr");

        final List<CoursesResult> courses = new ArrayList<>();

        curr.setStartElementListener(attributes -> readCourse(courses, attributes));

        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());

        return courses;

    }

    // Printer

    public final static class PrinterStatusResult {
        /**
         * Holds the parsed Status: -1 when no Printer element was seen, 1 when Status is missing
         * or not an integer, and otherwise the server's value.
         */
        public int status;

        public PrinterStatusResult(int status) {
            this.status = status;
        }
    }

    private static void readPrinterGuid(String[] printerGuid, Attributes attributes) {
        printerGuid[0] = attributes.getValue("prGUID");
    }

    /**
     * Returns "" when no Printer child of RS appears, and null when one appears without prGUID. If
     * there are several, the last one wins.
     */
    private static String parsePrinterGuid(InputStream stream)
            throws IOException, SAXException {

        RootElement root = new RootElement("RS");
        Element printer =  root.getChild("Printer");

        final String[] printerGuid = { "" };
        printer.setStartElementListener(attributes -> readPrinterGuid(printerGuid, attributes));

        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());

        return printerGuid[0];
    }


    private static void readPrinterStatus(int[] printerStatus, Attributes attributes) {
        // A missing or non-integer Status defaults to 1, which keeps it apart from the -1 used
        // when the element is absent.
        printerStatus[0] = ParseUtils.toInt(attributes.getValue("Status"), 1);

    }

    private static PrinterStatusResult parsePrinterStatus(InputStream stream)
            throws IOException, SAXException {

        // Here the Printer element is the document root itself, not a child of RS.
        RootElement root = new RootElement("Printer");

        // A one-element array is used as a mutable box, because the listener lambda can only
        // capture an effectively final local.
        final int[] printerStatus = {-1};

        root.setStartElementListener(attributes -> readPrinterStatus(printerStatus, attributes));

        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());

        return new PrinterStatusResult(printerStatus[0]);
    }

    /**
     * Values from one registration element. The dates are null when the attribute is missing or
     * unparsable, the counts default to 0, and registered is true only for RegStatus 0.
     */
    public final static class RecorderStatusResult {
        public String guid;
        public boolean registered;
        public Date validDate;
        public Date validDateAnalysis;
        public int recAnalysisCount;
        public int recAnalysisLeft;

        public RecorderStatusResult(String guid, boolean registered, Date validDate, Date validDateAnalysis, int recAnalysisCount, int recAnalysisLeft) {
            this.guid = guid;
            this.registered = registered;
            this.validDate = validDate;
            this.validDateAnalysis = validDateAnalysis;
            this.recAnalysisCount = recAnalysisCount;
            this.recAnalysisLeft = recAnalysisLeft;
        }

    }

    private static void readRegGuid(String[] regGuid, Attributes attributes) {
        regGuid[0] = attributes.getValue("rGUID");
    }

    /**
     * Package-private so that RegGuidTask can reuse it. Returns "" when RS has no Reg child, and
     * null when Reg lacks rGUID.
     */
    static String parseRegGuid(InputStream stream) throws IOException, SAXException {

        RootElement root = new RootElement("RS");
        Element reg =  root.getChild("Reg");

        final String[] regGuid = {""};
        reg.setStartElementListener(attributes -> readRegGuid(regGuid, attributes));

        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());

        return regGuid[0];
    }


    /**
     * A RegStatus of 0 means registered. A missing or non-numeric value defaults to 1, which gives
     * false. Dates must be day, month and four-digit year separated by dots, and they are read as
     * midnight in the device's default time zone. A date that fails to parse is only logged, and
     * its holder stays null.
     */
    private static void parseRegStatus(AtomicBoolean registered, AtomicReference<Date> validDate, AtomicReference<Date> validDateAnalysis, AtomicInteger recAnalysisCount, AtomicInteger recAnalysisLeft, AtomicReference<String> regGuid, Attributes attributes) {
        registered.set(ParseUtils.toInt(attributes.getValue("RegStatus"), 1) == 0);

        String sValidDate = attributes.getValue("ValidDate");
        // A new SimpleDateFormat is built on each call because that class is not thread-safe, so a
        // local instance is never shared.
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
        if(sValidDate != null) {
            try {
                validDate.set(format.parse(sValidDate));
                System.out.println("Date ->" + validDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String sValidDateAnalysis = attributes.getValue("ValidDateAnalysis");
        if(sValidDateAnalysis != null) {
            try {
                validDateAnalysis.set(format.parse(sValidDateAnalysis));
                System.out.println("validDateAnalysis ->" + validDateAnalysis);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Missing or non-numeric counts become 0.
        recAnalysisCount.set(ParseUtils.toInt(attributes.getValue("RecAnalysisCount"), 0));
        recAnalysisLeft.set(ParseUtils.toInt(attributes.getValue("RecAnalysisLeft"), 0));

        regGuid.set(attributes.getValue("rGUID"));

    }

    /**
     * The document root must be Reg. If its listener never runs, the result has a null guid,
     * registered false, null dates and zero counts.
     */
    private static RecorderStatusResult parseRecorderStatus(InputStream stream)
            throws IOException, SAXException {

        RootElement root = new RootElement("Reg");

        // The atomic holders serve only as mutable boxes for the lambda, since parsing runs on the
        // calling thread alone.
        final AtomicBoolean registered = new AtomicBoolean(false);
        final AtomicReference<Date> validDate = new AtomicReference<Date>();
        final AtomicReference<Date> validDateAnalysis = new AtomicReference<Date>();
        final AtomicInteger recAnalysisCount = new AtomicInteger();
        final AtomicInteger recAnalysisLeft = new AtomicInteger();
        final AtomicReference<String> regGuid = new AtomicReference<String>();

        root.setStartElementListener(attributes -> parseRegStatus(registered, validDate, validDateAnalysis, recAnalysisCount, recAnalysisLeft, regGuid, attributes));

        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());

        return new RecorderStatusResult(regGuid.get(), registered.get(), validDate.get(), validDateAnalysis.get(), recAnalysisCount.get(), recAnalysisLeft.get());
    }

    /**
     * One entry is made per Serv element. Kind defaults to 0, and PayValue accepts a comma as the
     * decimal separator.
     */
    public final static class ServiceResult {
        public String id;
        public String code;
        public int kind;
        public float payValue;
    }

    /**
     * For example, PayValue "12,5" is read as 12.5f. A Kind that is missing or not an integer
     * gives 0.
     */
    private static void readService(List<ServiceResult> services, Attributes attributes) {
        ServiceResult r = new ServiceResult();
        services.add(r);
        r.id = attributes.getValue("ID");
        r.code = attributes.getValue("Code");
        r.kind = ParseUtils.toInt(attributes.getValue("Kind"), 0);
        r.payValue = ParseUtils.toFloat(attributes.getValue("PayValue").replace(",", "."), 0);
    }

    /**
     * Only Serv children of the RS root are collected, in document order. An empty list means the
     * code matched no service.
     */
    private static List<ServiceResult> parseServices(InputStream stream) throws IOException, SAXException {

        RootElement root = new RootElement("RS");
        Element serv = root.getChild("Serv");

        final List<ServiceResult> services = new ArrayList<>();

        serv.setStartElementListener(attributes -> readService(services, attributes));

        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());

        return services;
    }

    // Child perser

    private static void parseRegStatusChild(AtomicBoolean registered, AtomicReference<Date> validDate, AtomicReference<Date> validDateAnalysis, AtomicInteger recAnalysisCount, AtomicInteger recAnalysisLeft, AtomicReference<String> regGuid, Attributes attributes) {
        // Applies the same attribute rules as parseRegStatus, but is wired to a Reg element nested
        // under RS rather than a Reg root.
        registered.set(ParseUtils.toInt(attributes.getValue("RegStatus"), 1) == 0);

        String sValidDate = attributes.getValue("ValidDate");
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
        if(sValidDate != null) {
            try {
                validDate.set(format.parse(sValidDate));
                System.out.println("Date ->" + validDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String sValidDateAnalysis = attributes.getValue("ValidDateAnalysis");
        if(sValidDateAnalysis != null) {
            try {
                validDateAnalysis.set(format.parse(sValidDateAnalysis));
                System.out.println("validDateAnalysis ->" + validDateAnalysis);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        recAnalysisCount.set(ParseUtils.toInt(attributes.getValue("RecAnalysisCount"), 0));
        recAnalysisLeft.set(ParseUtils.toInt(attributes.getValue("RecAnalysisLeft"), 0));

        regGuid.set(attributes.getValue("rGUID"));

    }

    /**
     * Used for record-event replies, where the registration arrives as RS/Reg. Defaults match
     * parseRecorderStatus when no Reg child appears.
     */
    private static RecorderStatusResult parseRecorderStatusChild(InputStream stream)
            throws IOException, SAXException {

        RootElement root = new RootElement("RS");
        Element reg = root.getChild("Reg");

        final AtomicBoolean registered = new AtomicBoolean(false);
        final AtomicReference<Date> validDate = new AtomicReference<Date>();
        final AtomicReference<Date> validDateAnalysis = new AtomicReference<Date>();
        final AtomicInteger recAnalysisCount = new AtomicInteger();
        final AtomicInteger recAnalysisLeft = new AtomicInteger();
        final AtomicReference<String> regGuid = new AtomicReference<String>();

        reg.setStartElementListener(attributes -> parseRegStatusChild(registered, validDate, validDateAnalysis, recAnalysisCount, recAnalysisLeft, regGuid, attributes));

        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());

        return new RecorderStatusResult(regGuid.get(), registered.get(), validDate.get(), validDateAnalysis.get(), recAnalysisCount.get(), recAnalysisLeft.get());
    }


    /**
     * Child processing
     */

    private static void readOpResult(int[] opRes, Attributes attributes) {
        // A missing or non-integer OpRes gives -1, the same value as when no ECG element is seen.
        opRes[0] = ParseUtils.toInt(attributes.getValue("OpRes"), -1);
    }

    /**
     * Reads the upload reply. The document root must be ECG, and its OpRes is returned as is.
     */
    private static int parseEcgResult(InputStream stream) throws IOException, SAXException {
        RootElement root = new RootElement("ECG");

        final int[] opRes = { -1 };

        root.setStartElementListener(attributes -> readOpResult(opRes, attributes));

        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());

        return opRes[0];
    }

    private static void readSelRegOwnersStatus(int[] selRegOwnersStatus, Attributes attributes) {
        // Defaults to -1 when Status is absent or not an integer, so only an explicit 0 counts as
        // success below.
        selRegOwnersStatus[0] = ParseUtils.toInt(attributes.getValue("Status"), -1);
    }

    private static void readUpdRegOwnerRows(int[] updRegOwnerRows, Attributes attributes) {
        // Defaults to -1, so only an explicit rows_affected of 1 counts as success below.
        updRegOwnerRows[0] = ParseUtils.toInt(attributes.getValue("rows_affected"), -1);
    }

    /**
     * Returns 0 when SelRegOwners has Status 0 or UpdRegOwner has rows_affected exactly 1, and -1
     * otherwise. Example: Status 2 with rows_affected 1 gives 0. Status 2 with rows_affected 2
     * gives -1. A reply with neither element gives -1.
     */
    private static int parseRegOwnerResult(InputStream stream) throws IOException, SAXException {
        RootElement root = new RootElement("RS");
        Element selRegOwners = root.getChild("SelRegOwners");
        Element updRegOwner =  root.getChild("UpdRegOwner");

        final int[] selRegOwnersStatus = { -1 };
        selRegOwners.setStartElementListener(attributes -> readSelRegOwnersStatus(selRegOwnersStatus, attributes));

        final int[] updRegOwnerRows = { -1 };
        updRegOwner.setStartElementListener(attributes -> readUpdRegOwnerRows(updRegOwnerRows, attributes));

        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());

        if(selRegOwnersStatus[0] == 0 || updRegOwnerRows[0] == 1)
            return 0;
        else
            return -1;

    }

    /**
     * Applies the same attribute rules as parseRegStatus to a SelReg element.
     */
    private static void parseSelRegStatus(AtomicBoolean registered, AtomicReference<Date> validDate, AtomicReference<Date> validDateAnalysis, AtomicInteger recAnalysisCount, AtomicInteger recAnalysisLeft, AtomicReference<String> regGuid, Attributes attributes) {
        registered.set(ParseUtils.toInt(attributes.getValue("RegStatus"), 1) == 0);

        String sValidDate = attributes.getValue("ValidDate");
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
        if(sValidDate != null) {
            try {
                validDate.set(format.parse(sValidDate));
                System.out.println("Date ->" + validDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String sValidDateAnalysis = attributes.getValue("ValidDateAnalysis");
        if(sValidDateAnalysis != null) {
            try {
                validDateAnalysis.set(format.parse(sValidDateAnalysis));
                System.out.println("validDateAnalysis ->" + validDateAnalysis);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        recAnalysisCount.set(ParseUtils.toInt(attributes.getValue("RecAnalysisCount"), 0));
        recAnalysisLeft.set(ParseUtils.toInt(attributes.getValue("RecAnalysisLeft"), 0));

        regGuid.set(attributes.getValue("rGUID"));

    }

    /**
     * Shared by both valid-date requests, which answer with RS/SelReg. With no SelReg child, the
     * default result is returned, as in parseRecorderStatus.
     */
    private static RecorderStatusResult parseSelRecorderStatus(InputStream stream)
            throws IOException, SAXException {

        RootElement root = new RootElement("RS");
        Element selReg =  root.getChild("SelReg");

        final AtomicBoolean registered = new AtomicBoolean(false);
        final AtomicReference<Date> validDate = new AtomicReference<Date>();
        final AtomicReference<Date> validDateAnalysis = new AtomicReference<Date>();
        final AtomicInteger recAnalysisCount = new AtomicInteger();
        final AtomicInteger recAnalysisLeft = new AtomicInteger();
        final AtomicReference<String> regGuid = new AtomicReference<String>();

        selReg.setStartElementListener(attributes -> parseSelRegStatus(registered, validDate, validDateAnalysis, recAnalysisCount, recAnalysisLeft, regGuid, attributes));

        Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());

        return new RecorderStatusResult(regGuid.get(), registered.get(), validDate.get(), validDateAnalysis.get(), recAnalysisCount.get(), recAnalysisLeft.get());
    }

    /**
     * API methods
     */

    private static String[] buildUrls(String act, QueryParam[] params) {

        // Builds the path /tc with act first, then each parameter in array order; Uri.Builder
        // encodes the values. On API 21 and later, the same builder is built twice, first with
        // https on port 8088 and then with http on port 8080 (or the tcHost overrides). Path and
        // query stay the same while the scheme and authority are replaced, so DownloadTask tries
        // https first. Older devices get only the http URL.
        String urls[];
        boolean https = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath(TC_PATH)
                .appendQueryParameter("act", act);

        if (params != null)
            for(QueryParam param: params)
                builder.appendQueryParameter(param.name(), param.value());

        if(https) {
            builder.scheme(TC_440).encodedAuthority(tcHost(TC_440, TC_HOST+TC_PORT440));
            String url1 = builder.build().toString();

            builder.scheme(TC_80).encodedAuthority(tcHost(TC_80, TC_HOST+TC_PORT80));
            String url2 = builder.build().toString();

            urls = new String[] { url1, url2 };
        }
        else {
            builder.scheme(TC_80).encodedAuthority(tcHost(TC_80, TC_HOST+TC_PORT80));
            String url2 = builder.build().toString();

            urls = new String[] { url2 };
        }

        return urls;
    }

    /**
     * One query parameter, kept as an ordered name and value pair so that buildUrls appends
     * parameters in the order given.
     */
    private static final class QueryParam {
        String name;
        String value;

        public QueryParam(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String name() { return name; }
        public String value() { return value; }
    }


    /**
     * Posts a local file as a multipart upload, retrying indefinitely until the server returns a
     * response stream or the task is cancelled.
     */
    private abstract static class UploadFileTask<Result> extends NetworkTask<String, Result> {

        /**
         * Holds the current upload so that cancel() can disconnect it from another thread. It is
         * replaced on each URL attempt.
         */
        MultipartUploader uploader;

        UploadFileTask(ProgressCallback2 callback) {
            super(callback);
        }

        @Override
        public void cancel() {
            cancel(true);
            if (uploader != null)
                uploader.disconnect();
        }

        abstract Result parseResponse(InputStream in) throws IOException, SAXException;

        @Override
        protected Result doInBackground(String... urls) {
            // The single argument is the local file path. The server URLs come from buildUrls with
            // the putfile action.
            String path = urls[0];
            Result result = null;
            InputStream inputStream = null;
            int attempt = 0;

            do {
                attempt++;

                // Starts as true so that a pass made without connectivity still pauses before the
                // next pass.
                boolean waitAndRetry = true;
                if(checkConnectivity()) {
                    waitAndRetry = false;
                    String _urls[] = buildUrls(URL_PUTFILE, null);
                    for (String url : _urls) {
                        try {
                            if(isCancelled())
                                return null;
                            error = null;
                            // Each URL attempt makes a fresh uploader. The first one whose
                            // finish() returns breaks out of the loop with the response stream.
                            uploader = new MultipartUploader(url, "UTF-8", callback);
                            uploader.addFilePart(
                                    callback.getContext(),
                                    "fileUpload",
                                    path /*File path*/);

                            inputStream = uploader.finish();
                            waitAndRetry = false;
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            error = e;
                            waitAndRetry = true;
                        }
                    }
                }

                if (waitAndRetry) {
                    try {
                        // The pause grows by 5 s per pass and is capped at the sixth. Passes 1 to
                        // 6 wait 5, 10, 15, 20, 25 and 30 s, and every later pass waits 30 s.
                        // Capping the counter also keeps the product from growing.
                        attempt = Math.min(6, attempt);
                        Thread.sleep(5000 * attempt);
                    } catch (InterruptedException e) {
                    }
                }

            } while (inputStream == null && !isCancelled());

            // The reply is parsed only if the task was not cancelled. Parse errors are recorded in
            // error, and null is returned.
            if(!isCancelled()) {

                try {
                    result = parseResponse(inputStream);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    error = e;
                } finally {
                    try {
                        uploader.disconnect();
                    } catch(Exception e) {
                        e.printStackTrace();
                        error = e;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Uploads go on the same serial executor as every other request from this class. While one is
     * retrying, every later request waits until it is cancelled. The result is the OpRes from
     * parseEcgResult.
     */
    public static void uploadFile(String path, ProgressCallback2 callback) {
        new UploadFileTask<Integer>(callback) {

            @Override
            Integer parseResponse(InputStream in) throws IOException, SAXException {
                return parseEcgResult(in);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, path);
    }

    /**
     * The result is 0 when the server reports an existing owner or one updated row, and -1
     * otherwise.
     */
    public static void addRegistration(String model, String regNo, ProgressCallback2 callback) {
        String urls[] = TelecardianApi.buildUrls(URL_ADD_REGISTRATION, new QueryParam[] {
                new QueryParam("Model", model),
                new QueryParam("RegNo", regNo)});

        new DownloadTask<Integer>(callback) {

            @Override
            Integer parseStream(InputStream stream) throws IOException, SAXException {
                return parseRegOwnerResult(stream);
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urls);

    }

    /**
     * Replies are parsed from RS/SelReg into a RecorderStatusResult.
     */
    public static void fetchRegValidDate(String model, String regNo, ProgressCallback2 callback) {
        String urls[] = TelecardianApi.buildUrls(URL_REG_VALID_DATE, new QueryParam[] {
                new QueryParam("Model", model),
                new QueryParam("RegNo", regNo)});

        new DownloadTask<RecorderStatusResult>(callback) {

            @Override
            RecorderStatusResult parseStream(InputStream stream) throws IOException, SAXException {
                return parseSelRecorderStatus(stream);
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urls);

    }

    /**
     * Same flow as fetchRegValidDate with a different action. The reply is also read from
     * RS/SelReg.
     */
    public static void fetchRegValidDateAnalysis(String model, String regNo, ProgressCallback2 callback) {
        String urls[] = TelecardianApi.buildUrls(URL_REG_VALID_DATE_ANALYSIS, new QueryParam[] {
                new QueryParam("Model", model),
                new QueryParam("RegNo", regNo)});

        new DownloadTask<RecorderStatusResult>(callback) {

            @Override
            RecorderStatusResult parseStream(InputStream stream) throws IOException, SAXException {
                return parseSelRecorderStatus(stream);
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urls);

    }

    /**
     * recNo and eventType must be non-null, because toString is called on them before any task
     * starts. The reply is read from RS/Reg.
     */
    public static void sendRecordEvent(String model, String regNo,  Long recNo,  Integer eventType, ProgressCallback2 callback) {
        String urls[] = TelecardianApi.buildUrls(URL_I_RECORD_PROCESSING_SEND, new QueryParam[] {
                new QueryParam("Model", model),
                new QueryParam("RegNo", regNo),
                new QueryParam("RecNo", recNo.toString()),
                new QueryParam("EventType", eventType.toString())
        });

        new DownloadTask<RecorderStatusResult>(callback) {

            @Override
            RecorderStatusResult parseStream(InputStream stream) throws IOException, SAXException {
                return parseRecorderStatusChild(stream);
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urls);

    }

    /**
     * Yields every Serv entry the server returns for the code, possibly none.
     */
    public static void loadServicesByCode(String code, ProgressCallback2 callback) {

        String urls[] = TelecardianApi.buildUrls(URL_SERVICES_BY_CODE, new QueryParam[]{
                new QueryParam("Code", code)
        });

        new DownloadTask<List<ServiceResult>>(callback) {
            @Override
            List<ServiceResult> parseStream(InputStream stream) throws IOException, SAXException {
                return parseServices(stream);
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urls);
    }

    /**
     * The empty parameter array adds nothing, so the query carries only act.
     */
    public static void downloadCourses(ProgressCallback2 callback) {

        String urls[] = buildUrls(URL_COURSES, new QueryParam[] {
        });

        new DownloadTask<List<CoursesResult>>(callback) {
            @Override
            List<CoursesResult> parseStream(InputStream stream) throws IOException, SAXException {
                return parseCourses(stream);
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urls);
    }

    /**
     * Yields the prGUID of the printer at the address, "" when the reply has no Printer element.
     */
    public static void fetchPrinterGuid(String address, ProgressCallback2 callback) {
        String urls[] = TelecardianApi.buildUrls(URL_CHECK_PRINTER_ADDRESS, new QueryParam[] {
                new QueryParam("Address", address)});

        new DownloadTask<String>(callback) {

            @Override
            String parseStream(InputStream stream) throws IOException, SAXException {
                return parsePrinterGuid(stream);
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urls);
    }

    public static void fetchPrinterStatus(String address, ProgressCallback2 callback) {

        // A null or empty address starts no task at all, so the callback receives nothing.
        if(address != null && !address.equals("")) {
            String urls[] = TelecardianApi.buildUrls(URL_GET_PRINTER_STATUS, new QueryParam[]{
                    new QueryParam("Address", address)});

            new DownloadTask<PrinterStatusResult>(callback) {

                @Override
                PrinterStatusResult parseStream(InputStream stream) throws IOException, SAXException {
                    return parsePrinterStatus(stream);
                }

            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urls);
        }
    }

    /**
     * The reply root must be Reg itself, unlike the RS-wrapped replies of the other registration
     * requests.
     */
    public static void fetchRecorderStatus(String modelStr, String regNo, ProgressCallback2 callback) {
        String urls[] = TelecardianApi.buildUrls(URL_REG_STATUS, new QueryParam[] {
                new QueryParam("Model", modelStr),
                new QueryParam("RegNo", regNo)});

        new DownloadTask<RecorderStatusResult>(callback) {

            @Override
            RecorderStatusResult parseStream(InputStream stream) throws IOException, SAXException {
                return parseRecorderStatus(stream);
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urls);
    }

}
