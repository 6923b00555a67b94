package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in of the vendor licence and billing server (/tc?act=...), plain HTTP on loopback. It answers the acts the
 * app calls in the XML shapes TelecardianApi parses, stores uploaded record files, and answers every registration,
 * validity, activation, bonus-month and printer request as refused or unpaid. start() points the app at it through
 * the system properties telecardian.http (this server) and telecardian.https (a closed loopback port, so the app's
 * https try fails at once and it falls back to http as it does in the field).
 */
public final class VendorServerStandIn implements AutoCloseable {
    public final List<String> acts = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** HTTP status every request gets (403 for a forbidding server). */
    public volatile int status = 200;
    /** Answer with a body that is not well-formed XML. */
    public volatile boolean malformed;
    private final HttpServer server;

    private VendorServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tc", this::handle);
        server.start();
    }

    public static VendorServerStandIn start() throws IOException {
        VendorServerStandIn s = new VendorServerStandIn();
        System.setProperty("telecardian.http", "127.0.0.1:" + s.server.getAddress().getPort());
        System.setProperty("telecardian.https", "127.0.0.1:" + closedPort());
        return s;
    }

    /** Points the app at a port where nothing listens (server down). */
    public static void down() throws IOException {
        System.setProperty("telecardian.http", "127.0.0.1:" + closedPort());
        System.setProperty("telecardian.https", "127.0.0.1:" + closedPort());
    }

    private static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String act = "", code = "";
        for (String p : ex.getRequestURI().getRawQuery().split("&")) {
            if (p.startsWith("act=")) act = p.substring(4);
            if (p.startsWith("Code=")) code = p.substring(5);
        }
        acts.add(act);
        byte[] body = readAll(ex.getRequestBody());
        String xml;
        switch (act) {
            case "p_putfile": xml = store(body, ex.getRequestHeaders().getFirst("Content-Type")); break;
            case "u_reg_add": xml = "<RS><SelRegOwners Status=\"1\"/><UpdRegOwner rows_affected=\"0\"/></RS>"; break;
            case "q_reg_status": xml = "<Reg RegStatus=\"1\" rGUID=\"\" RecAnalysisCount=\"0\" RecAnalysisLeft=\"0\"/>"; break;
            case "u_reg_valid_date_bonus_month":
            case "u_reg_valid_date_analysis_bonus_month": xml = "<RS><SelReg RegStatus=\"1\" RecAnalysisLeft=\"0\"/></RS>"; break;
            case "i_record_processing_send": xml = "<RS><Reg RegStatus=\"1\" RecAnalysisLeft=\"0\"/></RS>"; break;
            case "q_services_code": xml = "<RS><Serv ID=\"" + code + "-1\" Code=\"" + code + "\" Kind=\"1\" PayValue=\"10,00\"/></RS>"; break;
            case "q_courses": xml = "<RS><Curr ID=\"1\" Currency=\"UAH\" Rate=\"41,5\"/><Curr ID=\"2\" Currency=\"USD\" Rate=\"1\"/></RS>"; break;
            case "i_printer": xml = "<RS><Printer prGUID=\"\"/></RS>"; break;
            case "q_printer_status": xml = "<Printer Status=\"1\"/>"; break;
            default: xml = "<RS/>";
        }
        byte[] out = (malformed ? "<RS><Reg" : xml).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Keeps the multipart file part under its file name; OpRes 0 = taken. */
    private String store(byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int name = text.indexOf("filename=\"") + 10;
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.lastIndexOf("\r\n" + boundary);
        files.put(text.substring(name, text.indexOf('"', name)), Arrays.copyOfRange(body, start, end));
        return "<ECG OpRes=\"0\"/>";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
