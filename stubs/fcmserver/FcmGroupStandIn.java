/*
 * Groups are token sets under their key name, and the notification key is always "key-" plus that
 * name, so add and remove succeed only with exactly that key, and create fails for a name already
 * held. No Authorization or project_id header is checked, though FCM requires both.
 */
package fcmserver;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the FCM device-group service (/fcm/notification), plain HTTP on loopback: retrieve (GET with
 * notification_key_name; 400 when there is no such group), create, add and remove, groups kept in memory as the
 * tokens under each key name. start() points the app at it through the system property fcm.notification.
 */
public final class FcmGroupStandIn implements AutoCloseable {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    public final Map<String, Set<String>> groups = new ConcurrentHashMap<>();
    private final HttpServer server;

    private FcmGroupStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fcm/notification", this::handle);
        server.start();
    }

    public static FcmGroupStandIn start() throws IOException {
        FcmGroupStandIn s = new FcmGroupStandIn();
        System.setProperty("fcm.notification", "http://127.0.0.1:" + s.server.getAddress().getPort() + "/fcm/notification");
        return s;
    }

    private synchronized String answer(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("GET")) {
            String name = ex.getRequestURI().getQuery().substring("notification_key_name=".length());
            return groups.containsKey(name) ? "key-" + name : null;
        }
        GenericJson body = JSON.fromInputStream(ex.getRequestBody(), GenericJson.class);
        String name = (String) body.get("notification_key_name");
        Collection<?> tokens = (Collection<?>) body.get("registration_ids");
        String op = (String) body.get("operation");
        if (op.equals("create") ? groups.containsKey(name) : !("key-" + name).equals(body.get("notification_key"))) return null;
        Set<String> group = groups.computeIfAbsent(name, n -> ConcurrentHashMap.newKeySet());
        for (Object t : tokens) if (op.equals("remove")) group.remove(t); else group.add((String) t);
        return "key-" + name;
    }

    private void handle(HttpExchange ex) throws IOException {
        String key = answer(ex);
        byte[] out = JSON.toByteArray(key == null ? new GenericJson().set("error", "notification_key not found") : new GenericJson().set("notification_key", key));
        ex.sendResponseHeaders(key == null ? 400 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
