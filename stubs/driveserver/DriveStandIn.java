/*
 * Requests pass from handle, which applies the method override, decodes the query and unzips a
 * gzip body, into the synchronized answer, whose result sets the reply: null gives 404, an empty
 * string 204, a byte array raw media and anything else JSON. Every write or removal, whether from
 * HTTP or from put and remove, appends a Change.
 */
package driveserver;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.StartPageToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in of the Google Drive v3 REST service, plain HTTP on loopback, files kept in memory. It answers only the
 * calls the app makes through the real google-api-services-drive client: files list (name, parent and mimeType terms
 * of q), create, update (PATCH, also as POST with X-HTTP-Method-Override), delete, get and get with alt=media,
 * resumable media uploads, changes list and the start page token. An id or parent it does not hold gets 404 as Drive
 * answers. start() points the app's Drive clients at it through the system property drive.root.
 */
public final class DriveStandIn implements AutoCloseable {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    public static final String FOLDER = "application/vnd.google-apps.folder";
    public final Map<String, File> files = new ConcurrentHashMap<>();
    public final Map<String, byte[]> content = new ConcurrentHashMap<>();
    private final List<Change> changes = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, File> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String root;
    private int ids;
    private long clock;

    private DriveStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static DriveStandIn start() throws IOException {
        DriveStandIn s = new DriveStandIn();
        System.setProperty("drive.root", s.root);
        return s;
    }

    /** Id of the first file with this name, or null. */
    public String find(String name) {
        for (File f : files.values()) if (name.equals(f.getName())) return f.getId();
        return null;
    }

    /** Creates (id null) or changes a file as another device would; data null makes a folder. Returns the id. */
    public synchronized String put(String id, String name, String parent, byte[] data) {
        File meta = new File().setName(name).setMimeType(data == null ? FOLDER : null);
        if (parent != null) meta.setParents(new ArrayList<>(Collections.singletonList(parent)));
        return write(id, meta, data).getId();
    }

    /** Removes a file as another device would. */
    public synchronized void remove(String id) {
        files.remove(id);
        content.remove(id);
        changes.add(new Change().setFileId(id).setRemoved(true));
    }

    private File write(String id, File meta, byte[] data) {
        File f = id == null ? new File().setId("f" + ++ids).setCreatedTime(new DateTime(clock = Math.max(clock + 1, System.currentTimeMillis()))) : files.get(id);
        for (Map.Entry<String, Object> e : meta.entrySet()) if (!e.getKey().equals("id")) f.set(e.getKey(), e.getValue());
        if (data != null) {
            content.put(f.getId(), data);
            f.setMd5Checksum(md5(data)).setSize((long) data.length);
        }
        f.setModifiedTime(new DateTime(clock = Math.max(clock + 1, System.currentTimeMillis())));
        files.put(f.getId(), f);
        changes.add(new Change().setFileId(f.getId()).setRemoved(false).setFile(f.clone()));
        return f;
    }

    private boolean missing(String id, File meta) {
        if (id != null && !files.containsKey(id)) return true;
        if (meta != null && meta.getParents() != null) for (String p : meta.getParents()) if (!files.containsKey(p)) return true;
        return false;
    }

    private synchronized Object answer(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) throws IOException {
        if (path.startsWith("/upload/drive/v3/files")) {
            String id = path.length() > 23 ? path.substring(23) : null;
            File meta = body.length == 0 ? new File() : JSON.fromInputStream(new ByteArrayInputStream(body), File.class);
            if (missing(id, meta)) return null;
            String session = "s" + ++ids;
            sessions.put(session, meta.setId(id));
            ex.getResponseHeaders().add("Location", root + "upload/session/" + session);
            return new File();
        }
        if (path.startsWith("/upload/session/")) {
            // The whole upload arrives in one request, while Drive also takes it in chunks with
            // Content-Range and answers 308 until the last one.
            File meta = sessions.remove(path.substring(16));
            return write(meta.getId(), meta, body);
        }
        if (path.equals("/drive/v3/changes/startPageToken")) return new StartPageToken().setStartPageToken("" + changes.size());
        if (path.equals("/drive/v3/changes")) {
            // A page token is read as a list index, and every later change comes back in one page
            // with no nextPageToken, while Drive's tokens are opaque and long lists are paged.
            List<Change> list = new ArrayList<>(changes.subList(Integer.parseInt(q.get("pageToken")), changes.size()));
            return new ChangeList().setChanges(list).setNewStartPageToken("" + changes.size());
        }
        if (path.equals("/drive/v3/files") && method.equals("GET")) return list(q.getOrDefault("q", ""));
        String id = path.equals("/drive/v3/files") ? null : path.substring(16);
        File meta = body.length == 0 ? new File() : JSON.fromInputStream(new ByteArrayInputStream(body), File.class);
        if (missing(id, method.equals("GET") || method.equals("DELETE") ? null : meta)) return null;
        if (method.equals("DELETE")) {
            remove(id);
            return "";
        }
        if (method.equals("GET")) return "media".equals(q.get("alt")) ? content.getOrDefault(id, new byte[0]) : files.get(id);
        return write(id, meta, null);
    }

    /**
     * Other query terms, orderBy and pageSize are ignored and all matches come back in one page,
     * oldest modification first.
     */
    private FileList list(String query) {
        Matcher name = Pattern.compile("name = '((?:[^'\\\\]|\\\\.)*)'").matcher(query);
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(query);
        Matcher mime = Pattern.compile("mimeType = '([^']*)'").matcher(query);
        String n = name.find() ? name.group(1).replaceAll("\\\\(.)", "$1") : null;
        String p = parent.find() ? parent.group(1) : null;
        String m = mime.find() ? mime.group(1) : null;
        List<File> found = new ArrayList<>();
        for (File f : files.values()) {
            if ((n == null || n.equals(f.getName())) && (m == null || m.equals(f.getMimeType()))
                    && (p == null || f.getParents() != null && f.getParents().contains(p))) found.add(f);
        }
        found.sort((a, b) -> Long.compare(a.getModifiedTime().getValue(), b.getModifiedTime().getValue()));
        return new FileList().setFiles(found);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) method = ex.getRequestMethod();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
        (gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).transferTo(in);
        Object answer = answer(ex, method, ex.getRequestURI().getPath(), q, in.toByteArray());
        int status = answer == null ? 404 : answer.equals("") ? 204 : 200;
        // Whole File objects are returned whatever the fields parameter asks for, while Drive v3
        // returns only the requested fields.
        byte[] out = answer == null ? "{\"error\":{\"code\":404,\"message\":\"File not found\"}}".getBytes(StandardCharsets.UTF_8)
                : answer instanceof byte[] ? (byte[]) answer : answer.equals("") ? new byte[0] : JSON.toByteArray(answer);
        ex.getResponseHeaders().add("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
