/*
 * Keeps this device's FCM registration token in a Firebase device group, identified by a
 * notification key and named after the signed-in client id. syncNotificationKey merges the given
 * token and client id with the values in the default SharedPreferences. When something changed or
 * no key is saved yet, it starts a background task. That task removes the token from the old
 * group, retrieves or creates the group key, adds the token, and on success saves key, token and
 * client id together. The package-private wrappers each delegate to one private request method.
 * Each request method talks to the same endpoint, returns notification_key from an HTTP 200 JSON
 * body, and otherwise logs the error body. fetchAndSaveToken starts the whole chain from the
 * current Firebase token.
 */
package com.dalvevan.telecardian.client.controllers.fcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseUtils {
    private static final String TAG = FirebaseUtils.class.getSimpleName();

    static String getTag() {
        return TAG;
    }

    /**
     * Returns the group key sent back by the server, or null on a non-200 reply. I/O and JSON
     * errors propagate to the caller.
     */
    static String addNotificationKey(String senderId, String notificationKeyName, String notificationKey, String registrationId)
            throws IOException, JSONException {
        return requestAddKey(senderId, notificationKeyName, notificationKey, registrationId);
    }

    static String createNotificationKey(String senderId, String notificationKeyName, String registrationId)
            throws IOException, JSONException {
        return requestCreateKey(senderId, notificationKeyName, registrationId);
    }

    /**
     * The call is asynchronous, and the token arrives later in onTokenFetched. Any exception
     * thrown while requesting the token is swallowed.
     */
    public static void fetchAndSaveToken(Context context) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenFetched(context, task));
        } catch (Exception ignored) {
        }
    }

    /**
     * A failed task is logged and dropped. On success the token is synced with a null client id,
     * so the saved client id is used.
     */
    private static void onTokenFetched(Context context, Task task) {
        if (!task.isSuccessful()) {
            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
            return;
        }

        // Get new Instance ID token
        String token = (String) task.getResult();
        Log.d(TAG, "TOKEN received");
        syncNotificationKey(context, token, null);
    }

    /**
     * This is a blocking network call and has to run off the main thread, which
     * syncNotificationKey does through its AsyncTask.
     */
    static void removeNotificationKey(String senderId, String notificationKeyName, String notificationKey, String registrationId)
            throws IOException, JSONException {
        requestRemoveKey(senderId, notificationKeyName, notificationKey, registrationId);
    }

    static String retrieveNotificationKey(String senderId, String notificationKeyName)
            throws IOException, JSONException {
        return requestRetrieveKey(senderId, notificationKeyName);
    }

    /** The device-group endpoint; the system property fcm.notification points it at another host. */
    private static String notificationUrl() {
        return System.getProperty("fcm.notification", "https://fcm.googleapis.com/fcm/notification");
    }

    /**
     * Send request {"registration_ids": [ "token2"], "notification_key": notification_key, "notification_key_name": key_id, "operation": "add"}
     */
    private static String requestAddKey(String senderId, String clientId, String notificationKey, String token) throws IOException, JSONException {
        // Sends the "add" operation. The senderId goes in the project_id header, and the single
        // token is wrapped in a one-element registration_ids array.
        String url = notificationUrl();
        String authKey = "YOUR_FCM_SERVER_KEY"; // FCM server key
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setDoOutput(true);
        conn.setRequestProperty("project_id", senderId);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "key=" + authKey);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestMethod("POST");
        conn.connect();

        JSONObject data = new JSONObject();
        data.put("operation", "add");
        data.put("notification_key_name", clientId);
        data.put("notification_key", notificationKey);
        data.put("registration_ids", new JSONArray(Collections.singletonList(token)));
        OutputStream os = conn.getOutputStream();
        os.write(data.toString().getBytes(StandardCharsets.UTF_8));
        os.close();

        // getResponseCode waits for the server's reply; the request body has already been written
        // and its stream closed above.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body makes next() throw NoSuchElementException.
            String response = new Scanner(is,"UTF-8").useDelimiter("\\A").next();
            is.close();

            JSONObject object = new JSONObject(response);
            return object.getString("notification_key");
        } else {
            // For non-200 codes, the body is read from the error stream and only logged.
            InputStream is = conn.getErrorStream();
            String response = new Scanner(is,"UTF-8").useDelimiter("\\A").next();
            is.close();

            Log.e(TAG, "add error " + response);
            return null;
        }
    }

    /**
     * Send request {"registration_ids": [ "token2"], "notification_key_name": key_id, "operation": "create"})
     */
    private static String requestCreateKey(String senderId, String clientId, String token) throws IOException, JSONException {
        // Uses the same exchange as requestAddKey, but with operation "create" and no
        // notification_key, asking the server for a new group named clientId that holds this
        // token.
        String url = notificationUrl();
        String authKey = "YOUR_FCM_SERVER_KEY"; // FCM server key
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setDoOutput(true);
        conn.setRequestProperty("project_id", senderId);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "key=" + authKey);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestMethod("POST");
        conn.connect();

        JSONObject data = new JSONObject();
        data.put("operation", "create");
        data.put("notification_key_name", clientId);
        data.put("registration_ids", new JSONArray(Collections.singletonList(token)));
        OutputStream os = conn.getOutputStream();
        os.write(data.toString().getBytes(StandardCharsets.UTF_8));
        os.close();

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            String response = new Scanner(is,"UTF-8").useDelimiter("\\A").next();
            is.close();

            JSONObject object = new JSONObject(response);
            return object.getString("notification_key");
        } else {
            InputStream is = conn.getErrorStream();
            String response = new Scanner(is,"UTF-8").useDelimiter("\\A").next();
            is.close();

            Log.e(TAG, "create error " + response);
            return null;
        }
    }

    /**
     * Send request {"registration_ids": [ "token2"], "notification_key": notification_key, "notification_key_name": key_id, "operation": "remove"}
     */
    private static void requestRemoveKey(String senderId, String clientId, String notificationKey, String token) throws IOException, JSONException {
        // Uses the same exchange as requestAddKey with operation "remove". The returned key is
        // only logged, and a non-200 reply is only logged, with nothing reported to the caller.
        String url = notificationUrl();
        String authKey = "YOUR_FCM_SERVER_KEY"; // FCM server key
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setDoOutput(true);
        conn.setRequestProperty("project_id", senderId);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "key=" + authKey);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestMethod("POST");
        conn.connect();

        JSONObject data = new JSONObject();
        data.put("operation", "remove");
        data.put("notification_key_name", clientId);
        data.put("notification_key", notificationKey);
        data.put("registration_ids", new JSONArray(Collections.singletonList(token)));
        OutputStream os = conn.getOutputStream();
        os.write(data.toString().getBytes(StandardCharsets.UTF_8));
        os.close();

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            String response = new Scanner(is,"UTF-8").useDelimiter("\\A").next();
            is.close();

            JSONObject object = new JSONObject(response);
            Log.v(TAG, object.getString("notification_key"));
        } else {
            InputStream is = conn.getErrorStream();
            String response = new Scanner(is,"UTF-8").useDelimiter("\\A").next();
            is.close();
            Log.e(TAG, "remove error " + response);
        }
    }

    /**
     * Send request {"notification_key_name": key_id})
     */
    private static String requestRetrieveKey(String senderId, String notificationKeyName) throws IOException, JSONException {
        // Sends a GET with the group name appended to the query string as-is, without URL
        // encoding. No body is written, so setDoOutput is not called.
        String url = notificationUrl() + "?notification_key_name=" + notificationKeyName;
        String authKey = "YOUR_FCM_SERVER_KEY"; // FCM server key
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setRequestProperty("project_id", senderId);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "key=" + authKey);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestMethod("GET");
        conn.connect();

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            String response = new Scanner(is,"UTF-8").useDelimiter("\\A").next();
            is.close();

            JSONObject object = new JSONObject(response);
            return object.getString("notification_key");
        } else {
            InputStream is = conn.getErrorStream();
            String response = new Scanner(is,"UTF-8").useDelimiter("\\A").next();
            is.close();

            Log.e(TAG, "retrieve error " + response);
            return null;
        }
    }

    /**
     * Null arguments fall back to the saved token and client id. The next lines save a given value
     * only when its preference is empty, so a first token is stored immediately, before any group
     * exists.
     */
    @SuppressLint("StaticFieldLeak")
    public static void syncNotificationKey(Context context, String token, String clientId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String savedClientId = prefs.getString("google_sign_in_client_id", null);
        final String savedToken = prefs.getString("firebase_token", null);

        if (savedClientId == null && clientId != null) {
            prefs.edit().putString("google_sign_in_client_id", clientId).apply();
        }
        if (savedToken == null && token != null) {
            prefs.edit().putString("firebase_token", token).apply();
        }

        final String clientIdFinal = (clientId == null) ? savedClientId : clientId;
        final String tokenFinal = (token == null) ? savedToken : token;

        // Without both a non-empty client id and a non-empty token no request can be made, so the
        // method stops here.
        if (clientIdFinal == null || clientIdFinal.equals("") || tokenFinal == null || tokenFinal.equals(""))
            return;

        // Nothing happens when both already equal the saved values and a notification key is saved.
        if (clientIdFinal.equals(savedClientId) && tokenFinal.equals(savedToken)
                && prefs.getString("firebase_notification_key", null) != null) {
            return;
        }

        // This is also true when no client id was saved before, because equals(null) is false.
        final boolean clientChanged = !clientIdFinal.equals(savedClientId);

        // The network calls run on AsyncTask's background thread. prefs and the final locals are
        // captured by the task.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Starts from the saved key, which may be null.
                String notificationKey = prefs.getString("firebase_notification_key", null);

                // needCreate becomes false once retrieve or create finishes without an exception.
                // Trace with a saved key: the first pass skips retrieval and goes straight to add.
                // If add returns null, the loop repeats with a null key, retrieve or create runs,
                // needCreate becomes false, and the loop ends after the second add. So there are
                // at most two passes.
                boolean needCreate = true;
                do {
                    // если изменился ключ клиента, удалить старый
                    if (clientChanged) {
                        try {
                            // If remove throws, notificationKey keeps its saved value, and
                            // retrieval is skipped in this pass.
                            removeNotificationKey("YOUR_SENDER_ID", savedClientId, notificationKey, tokenFinal);
                            notificationKey = null;
                        } catch (IOException | JSONException e) {
                            Log.e(TAG, "removeNotificationKey error " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    if (notificationKey == null || notificationKey.equals("")) {
                        try {
                            // An existing group for clientIdFinal is reused. A new group is
                            // created with this token only when none is found.
                            notificationKey = retrieveNotificationKey("YOUR_SENDER_ID", clientIdFinal);
                            if (notificationKey == null || notificationKey.equals("")) {
                                notificationKey = createNotificationKey("YOUR_SENDER_ID", clientIdFinal, tokenFinal);
                            }
                            needCreate = false;
                        } catch (IOException | JSONException e) {
                            Log.e(TAG, "retrieveNotificationKey error " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    if (notificationKey == null || notificationKey.equals("")) {
                        // Retrieval and creation either both failed or threw, so nothing is saved
                        // and the task ends.
                        return null;
                    }

                    try {
                        // The key from the add response replaces notificationKey. If add throws,
                        // the previous value stays, and the loop ends when that value is
                        // non-empty.
                        notificationKey = addNotificationKey("YOUR_SENDER_ID", clientIdFinal, notificationKey, tokenFinal);
                        // The key, token and client id are saved together only after add returns.
                        // If add returned no key, nothing is saved.
                        if (notificationKey != null && !notificationKey.equals("")) {
                            prefs.edit().putString("firebase_notification_key", notificationKey)
                                    .putString("firebase_token", tokenFinal)
                                    .putString("google_sign_in_client_id", clientIdFinal)
                                    .apply();
                        }
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "addNotificationKey error " + e.getMessage());
                        e.printStackTrace();
                    }
                } while ((notificationKey == null || notificationKey.equals("")) && needCreate);

                return null;
            }

        }.execute();

    }

}
