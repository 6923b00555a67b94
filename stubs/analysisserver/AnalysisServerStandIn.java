package analysisserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in of the cloud ECG analysis service, plain HTTP on loopback. It answers the three calls the app makes:
 * POST /record/upload/ecg/async (an EDF file; gives a record id), GET /record/{id}/result and /record/{id}/gpimx
 * (first poll "in progress" with a null id, then done). The result holds what the uploaded EDF gives (duration, each
 * lead's label, units, sample rate and samples echoed); the rest is empty. A request without the expected X-Api-Key
 * gets 403, an empty upload 400. start() points the app at it through the system property cardiolyse.url.
 */
public final class AnalysisServerStandIn {
    private static AnalysisServerStandIn instance;
    /** The key the server accepts in X-Api-Key. */
    public volatile String apiKey;
    /** Polls stay "in progress" while set. */
    public volatile boolean hold;
    /** Finished results are answered with a body that is not well-formed JSON. */
    public volatile boolean malformed;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Boolean> polled = new ConcurrentHashMap<>();

    private AnalysisServerStandIn() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/record", this::handle);
        server.start();
        System.setProperty("cardiolyse.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** One server per class loader (the app reads cardiolyse.url once); each call resets its settings. */
    public static synchronized AnalysisServerStandIn start() throws IOException {
        if (instance == null) instance = new AnalysisServerStandIn();
        instance.apiKey = "<API_KEY>";
        instance.hold = instance.malformed = false;
        instance.requests.clear();
        return instance;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        byte[] body = ex.getRequestBody().readAllBytes();
        String[] parts = path.split("/");
        int status = 200;
        String json;
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
            status = 403;
            json = "{\"message\":\"Forbidden\"}";
        } else if (path.equals("/record/upload/ecg/async")) {
            if (body.length == 0) {
                status = 400;
                json = "{\"message\":\"Empty file\"}";
            } else {
                String id = Integer.toString(uploads.size() + 1);
                uploads.put(id, body);
                json = "{\"data\":{\"recordId\":\"" + id + "\"},\"message\":\"\"}";
            }
        } else if (parts.length == 4 && uploads.containsKey(parts[2])) {
            boolean done = !hold && polled.put(path, true) != null;
            String id = done ? "\"" + parts[2] + "\"" : "null";
            json = parts[3].equals("gpimx")
                    ? "{\"data\":{\"recordId\":" + id + ",\"time\":null,\"resultCode\":null,\"errorDesc\":null,\"basicParameters\":null,"
                    + "\"allLeads\":null,\"inference\":null,\"ecgScores\":null},\"message\":\"\"}"
                    : summary(id, uploads.get(parts[2]));
            if (done && malformed) json = json.substring(0, json.length() / 2);
        } else {
            status = 404;
            json = "{\"message\":\"Not found\"}";
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The summary the app parses, from the EDF header and samples: duration, and per lead its signal. */
    private static String summary(String id, byte[] edf) {
        String h = new String(edf, StandardCharsets.US_ASCII);
        int records = Integer.parseInt(h.substring(236, 244).trim());
        double recordSeconds = Double.parseDouble(h.substring(244, 252).trim());
        int ns = Integer.parseInt(h.substring(252, 256).trim());
        int[] perRecord = new int[ns];
        StringBuilder[] data = new StringBuilder[ns];
        for (int s = 0; s < ns; s++) {
            perRecord[s] = Integer.parseInt(field(h, 256 + 216 * ns + 8 * s, 8));
            data[s] = new StringBuilder();
        }
        ByteBuffer samples = ByteBuffer.wrap(edf, 256 + 256 * ns, edf.length - 256 - 256 * ns).order(ByteOrder.LITTLE_ENDIAN);
        for (int r = 0; r < records; r++)
            for (int s = 0; s < ns; s++)
                for (int i = 0; i < perRecord[s]; i++)
                    data[s].append(data[s].length() == 0 ? "" : ",").append(samples.getShort());
        StringBuilder signals = new StringBuilder();
        for (int s = 0; s < ns; s++) {
            String lead = field(h, 256 + 16 * s, 16);
            signals.append(s == 0 ? "" : ",").append('"').append(lead).append("\":{\"sampleRate\":").append(perRecord[s] / recordSeconds)
                    .append(",\"units\":\"").append(field(h, 256 + 96 * ns + 8 * s, 8)).append("\",\"lead\":\"").append(lead)
                    .append("\",\"data\":[").append(data[s]).append("],\"signalQualityIndex\":null}");
        }
        return "{\"data\":{\"id\":" + id + ",\"time\":null,\"userTime\":null,\"errorCode\":0,\"errorCodeString\":null,\"overall\":null,"
                + "\"type\":\"ECG\",\"reviewed\":false,\"duration\":\"" + Math.round(records * recordSeconds) + "\",\"main\":null,"
                + "\"signals\":{" + signals + "},\"amplitudes\":null,\"hrvParameters\":null,\"frequency\":null,"
                + "\"syndromicCodes\":[],\"minnesotaCodes\":[],\"seattleCodes\":[]},\"message\":\"\"}";
    }

    private static String field(String header, int at, int width) {
        return header.substring(at, at + width).trim();
    }
}
