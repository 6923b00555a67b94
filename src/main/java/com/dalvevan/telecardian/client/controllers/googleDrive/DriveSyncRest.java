/*
 * Connects the app to a user's Google Drive, then uploads content or looks up folders there.
 * startSignIn tries a silent Google sign-in; on success an AccountTask fetches an OAuth token off
 * the main thread, builds the Drive client and calls onConnected. On failure, an instance built
 * with an Activity opens the interactive sign-in screen. Every Drive operation uses the shared
 * driveService, which stays null until that path finishes, so callers check isConnected first.
 * Uploads are handed to DriveFileAsyncTaskRest, while findOrCreateFolder makes blocking Drive
 * calls on the calling thread and reports only through its callback.
 */
package com.dalvevan.telecardian.client.controllers.googleDrive;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.dalvevan.telecardian.client.utils.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class DriveSyncRest {
    private static final String logTag = DriveSyncRest.class.getSimpleName();

    /**
     * Guards findOrCreateFolder against a second creating call while one is in progress; the
     * finally block always resets it.
     */
    private boolean busy;

    /**
     * Set only by AccountTask, and only with a non-null client; nothing in this class clears it,
     * so isConnected stays true once connected.
     */
    private Drive driveService;

    /**
     * Null when the Context constructor was used; in that case a failed sign-in is only logged and
     * no sign-in screen is shown.
     */
    protected Activity activity;
    protected final Context context;

    /**
     * The activity doubles as the context, so both fields point at the same object.
     */
    public DriveSyncRest(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    public DriveSyncRest(Context context) {
        this.context = context;
    }

    private void setDriveService(Drive driveService) {
        this.driveService = driveService;
    }

    /**
     * Requests the two Drive scopes (per-file access and the app data folder) plus the email
     * address. createDrive asks for the same two scopes, so both lists must change together or the
     * token will not match the granted access.
     */
    private GoogleSignInClient buildSignInClient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"),
                                new Scope("https://www.googleapis.com/auth/drive.appdata"))
                        .requestEmail()
                        .build();

        Context activityOrContext = activity == null ? context : activity;
        return GoogleSignIn.getClient(activityOrContext, signInOptions);
    }

    /**
     * Runs createDrive in doInBackground because fetching the token is a blocking network call. It
     * holds the DriveSyncRest through a WeakReference, so a collected instance is skipped without
     * error. onConnected is therefore called on the background thread, not the UI thread.
     */
    private static class AccountTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference restRef;
        private final GoogleSignInAccount account;

        private AccountTask(DriveSyncRest rest, GoogleSignInAccount account) {
            this.restRef = new WeakReference<>(rest);
            this.account = account;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DriveSyncRest rest = (DriveSyncRest) restRef.get();
            if (rest != null) {
                Drive drive = createDrive(rest.context, account.getAccount());
                if (drive != null) {
                    rest.setDriveService(drive);
                    rest.onConnected(account.getEmail());
                }
            }
            return null;
        }
    }

    /**
     * Fetches a token before building the client, so any auth or network failure happens here and
     * is caught. The method then returns null, and AccountTask leaves the instance unconnected.
     */
    private static Drive createDrive(Context context, Account account) {
        Drive driveService = null;
        try {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(context,
                            Arrays.asList("https://www.googleapis.com/auth/drive.file",
                                    "https://www.googleapis.com/auth/drive.appdata"));
            credential.setSelectedAccount(account);
            credential.getToken();
            driveService = buildDrive(context, credential);
        } catch (Exception e) {
            Log.e(logTag, "Failed to get token");
            e.printStackTrace();
        }
        return driveService;
    }

    /**
     * The transport, the JSON factory and the credential as request initializer follow the
     * standard Drive client setup. The root URL can be overridden with the drive.root system
     * property and otherwise uses the library default.
     */
    private static Drive buildDrive(Context c, GoogleAccountCredential credential) {
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(),
                credential)
                .setApplicationName("REST API sample")
                .setRootUrl(System.getProperty("drive.root", Drive.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * Small wrapper so the success listener in signIn can start an AccountTask.
     */
    private void runAccountTask(GoogleSignInAccount acct) {
        new DriveSyncRest.AccountTask(this, acct).execute();
    }

    /**
     * startActivityForResult returns the user's choice to the activity's onActivityResult under
     * this request code; this class does not handle that result itself.
     */
    private void onSignInFailed(final GoogleSignInClient signInClient, final Exception e) {
        if (activity != null) {
            Intent intent = signInClient.getSignInIntent();
            int REQUEST_CODE_SIGN_IN = 3261;
            activity.startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
        }
        Log.w(logTag, "Sign in failed", e);
    }

    private void signIn() {
        Log.i(logTag, "Start sign in");
        GoogleSignInClient signInClient = buildSignInClient();

        // silentSignIn may already be complete when it returns, for example with a cached account.
        // That case is handled at once; otherwise the listeners handle it when the task finishes.
        Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        if (task.isSuccessful()) {
            GoogleSignInAccount signInAccount = task.getResult();
            new AccountTask(this, signInAccount).execute();
        } else {
            task.addOnSuccessListener(signInAccount -> runAccountTask(signInAccount))
                    .addOnFailureListener(e -> onSignInFailed(signInClient, e));
        }
    }

    public void startSignIn() {
        signIn();
    }

    public void onStop() {
    }

    /**
     * True only after sign-in, the token fetch and client creation have all succeeded.
     */
    public boolean isConnected() {
        return driveService != null;
    }

    /**
     * Hook for subclasses. It is called from AccountTask's background thread with the account's
     * email address.
     */
    protected void onConnected(String accountName) {
        Log.i(logTag, "GoogleApiClient connected");
    }

    /**
     * Precondition: call after isConnected is true. The current driveService is passed on as it
     * is, with no null check here.
     */
    protected void uploadContent(String folderId, AbstractInputStreamContent inputStreamContent,
                                 String fileName, FileResult fileResult) {
        DriveFileAsyncTaskRest driveFileAsyncTaskRest = new DriveFileAsyncTaskRest(driveService,
                folderId, inputStreamContent, fileName, fileResult);
        driveFileAsyncTaskRest.execute();
    }

    /**
     * Wraps the bytes as generic binary content, so Drive stores the file as
     * application/octet-stream.
     */
    public void uploadBytes(String folderId, FileResult fileResult, String fileName, byte[] data) {
        ByteArrayContent inputStreamContent = new ByteArrayContent("application/octet-stream", data);
        uploadContent(folderId, inputStreamContent, fileName, fileResult);
    }

    /**
     * If AppUtils cannot open the path and returns null, nothing is uploaded and fileResult is
     * never called.
     */
    protected void uploadFile(String folderId, String filePath, String fileName, FileResult fileResult) {
        InputStreamContent inputStreamContent = AppUtils.openInputStreamContent(context, filePath);
        if (inputStreamContent != null) {
            uploadContent(folderId, inputStreamContent, fileName, fileResult);
        }
    }

    /**
     * Makes blocking Drive calls, so it must run off the main thread. The callback fires only when
     * a folder is found or created; no connection, a busy create, a null list, an IOException, or
     * no match with create false all return silently. With several matching folders, the first one
     * listed wins. If a create call is already running, a second create call returns at once,
     * while lookups with create false still go ahead.
     */
    protected void findOrCreateFolder(String title, boolean create, FolderResult mFolderResult) {
        if (driveService == null) {
            return;
        }

        if (busy && create) {
            return;
        }
        busy = true;

        Log.e(logTag, "createFolder");
        try {
            // Backslashes and quotes in the name must be escaped inside a Drive query
            String escapedTitle = title == null ? null : title.replace("\\", "\\\\").replace("'", "\\'");
            String query = "name = '" + escapedTitle + "' and " +
                    "mimeType = 'application/vnd.google-apps.folder' and trashed = false";
            // Asks only for file ids, which keeps the response small; the id is all the callback
            // needs.
            FileList result = driveService.files().list()
                    .setQ(query)
                    .setFields("files(id)")
                    .execute();

            List<com.google.api.services.drive.model.File> files = result.getFiles();
            if (files == null) {
                Log.e(logTag, "Cannot get files");
                return;
            }

            if (files.size() > 0) {
                mFolderResult.onFolderId(files.get(0).getId());
            } else {
                if (create) {
                    File file = new File();
                    file.setName(title);
                    file.setMimeType("application/vnd.google-apps.folder");
                    // The new folder is created with no parent set, so Drive places it in the root
                    // of My Drive.
                    File targetFolder = driveService.files().create(file).setFields("id").execute();
                    mFolderResult.onFolderId(targetFolder.getId());
                }
            }
        } catch (IOException e) {
            Log.e(logTag, "Cannot create Folder");
            e.printStackTrace();
        } finally {
            busy = false;
        }
    }

    /**
     * Receives the id of the folder that was found or created; it is never called when the lookup
     * fails.
     */
    interface FolderResult {
        void onFolderId(String id);
    }

    /**
     * Callback for uploads: onSuccess receives the new Drive file id, onError the failure.
     */
    public interface FileResult {
        void onSuccess(String id);

        void onError(Exception e);
    }

    public interface DeleteFileResult {
    }
}
