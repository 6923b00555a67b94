/*
 * Two-way synchronisation between the local record archive, read and written through a content
 * provider, and a single backup folder on Drive, run once per call to performSync. The first run,
 * or any run with no saved change token for the account, pairs rows with Drive files by Drive id
 * from a full folder listing, merges each pair by modification time and downloads Drive files with
 * no local row. Later runs read the Drive change feed from the saved token and fall back to the
 * full listing for rows the feed does not mention. Every run ends by uploading local records that
 * have no Drive id yet and purging rows flagged as deleted.
 */
package com.dalvevan.telecardian.client.controllers.DriveREST;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter;
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Syncs the local record archive and a Drive backup folder with each other.
 */
public class DriveSyncer {
    private static final String logTag = "DriveSyncer";

    /**
     * The column order is the contract for every cursor read in this class (getInt(0) is the id,
     * getString(1) the file name, getLong(2) the modified time in milliseconds, getString(3) the
     * Drive id, getShort(4) the deleted flag, then model, serial number and size). Reordering
     * these entries silently breaks those reads.
     */
    private static final String[] projectionColumns = {
            "_id",            // 0
            "file_name",      // 1
            "modified",       // 2
            "drive_id",       // 3
            "deleted",        // 4
            "recorder_model", // 5
            "recorder_no",    // 6
            "rec_size"        // 7

    };

    /**
     * Stays null if credentials or the token could not be obtained, and performSync then returns
     * at once.
     */
    private Drive driveService;
    private Context context;
    private android.content.ContentProviderClient providerClient;
    private Account account;
    /**
     * Null means no sync has completed for this account. listChangedFiles overwrites it during
     * paging, and saveStartPageToken persists it and writes it back.
     */
    private String startPageToken;
    /**
     * Set at the start of each performSync. The listing, change filtering and upload code all read
     * it, so none of them can run before it is resolved.
     */
    private String backupFolderId;

    /**
     * Building the service fetches an OAuth token immediately, so an authentication failure shows
     * up here as a null driveService rather than later in the middle of a sync.
     */
    public DriveSyncer(Context context, android.content.ContentProviderClient providerClient, Account account) {
        this.context = context;
        this.providerClient = providerClient;
        this.account = account;
        this.driveService = buildDriveService();
        this.startPageToken = loadStartPageToken();
    }

    /**
     * Returns the MD5 of the whole stream as lowercase hex, or null if anything fails, including a
     * null stream. mergeFile compares the result against Drive's md5Checksum without regard to
     * case.
     */
    private static String computeMd5(InputStream is) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestInputStream dis = new DigestInputStream(is, md);
            byte[] bytes = new byte[4096];
            // The loop body is empty because reading through the DigestInputStream is what feeds
            // every byte into the digest. The loop only has to drain the stream to its end.
            while (dis.read(bytes) > -1) {
            }
            md = dis.getMessageDigest();
            dis.close();
            StringBuilder result = new StringBuilder();
            for (byte b : md.digest()) {
                // Each byte becomes exactly two hex digits, so 0x0A yields "0A" rather than "A",
                // and a 16-byte MD5 always gives 32 characters.
                result.append(String.format("%02X", b));
            }
            return result.toString().toLowerCase();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Keeps the first file met for each name and deletes every later file with the same name.
     * Iteration follows HashMap order over Drive ids, not the modifiedTime order of the listing
     * request. Does nothing if the listing failed.
     */
    private void deleteDuplicates() {
        Map<String, File> fileList = listDriveFiles();
        if (fileList == null) {
            return;
        }
        Set<String> fileListSet = new HashSet<>();

        for (File file : fileList.values()) {
            if (!fileListSet.contains(file.getName())) {
                fileListSet.add(file.getName());
            } else {
                // delete file on drive
                Log.e(logTag, "deleteDuplicates " + file.getName() + " getModifiedTime " + file.getModifiedTime().toString() + " getCreatedTime " + file.getCreatedTime().toString());
                try {
                    // A failed delete is only logged, so the duplicate stays on Drive and the loop
                    // goes on with the next file.
                    driveService.files().delete(file.getId()).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Retrieve a list of File resources containing all the Drive files in the backup folder.
     *
     * @return A map from each file's ID to the file resource containing the file's name.
     */
    private Map<String, File> listDriveFiles() {
        // Keyed by Drive id, so several entries may share a name. A failed request returns null
        // rather than a partial map.
        Map<String, File> fileList = new HashMap<>();

        try {
            // Restricts the listing to direct, untrashed children of the backup folder. The fields
            // include modifiedTime, createdTime and md5Checksum because mergeFile and the
            // duplicate log read them.
            Drive.Files.List request = driveService.files().list()
                    .setOrderBy("modifiedTime")
                    .setSpaces("drive")
                    .setQ("'" + backupFolderId + "' in parents and trashed = false")
                    .setFields("nextPageToken, files(id, name, modifiedTime, createdTime, md5Checksum)");

            // Requests pages until Drive returns no next-page token, with an empty token also
            // ending the loop. Entries accumulate across pages, keyed by id.
            do {
                try {
                    FileList files = request.execute();

                    for (File file : files.getFiles()) {
                        fileList.put(file.getId(), file);
                        Log.v(logTag, "file.getId " + file.getId() + " name " + file.getName() + " getModifiedTime " + file.getModifiedTime().toString() + " getCreatedTime " + file.getCreatedTime().toString());
                    }
                    request.setPageToken(files.getNextPageToken());
                } catch (IOException e) {
                    System.out.println("An error occurred: " + e);
                    // A failed page ends paging, and nothing is returned.
                    request.setPageToken(null);
                    return null;
                }
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Log.d(logTag, "Got Drive files: " + fileList.size() + " - " + startPageToken);

        return fileList;
    }

    /**
     * Looks the folder up by its name, with no parent given, and returns the first match. It
     * creates the folder only when the query succeeds with zero results. Returns null when the
     * file list is missing or any request throws.
     */
    private String getOrCreateBackupFolder() {
        try {
            FileList result = driveService.files().list()
                    .setQ("name = 'DiaCardBackup' and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                    .setFields("files(id)")
                    .execute();

            List<File> files = result.getFiles();
            if (files == null) {
                Log.e(logTag, "Cannot retrieve getBackupFolder");
                return null;
            } else if (files.size() > 0) {
                return files.get(0).getId();
            } else {
                File fileMetadata = new File();
                fileMetadata.setName("DiaCardBackup");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");

                File file = driveService.files().create(fileMetadata)
                        .setFields("id")
                        .execute();

                return file.getId();
            }


        } catch (IOException e) {
            Log.e(logTag, "Cannot retrieve getBackupFolder");
            return null;
        }
    }

    /**
     * Retrieve the Drive changes since the given page token that concern the backup folder.
     *
     * @return A map from each changed file's ID to its file resource, or to null if the file was removed.
     */
    private Map<String, File> listChangedFiles(String pageToken) {
        // On an IOException, the changes collected from earlier pages are still returned, and the
        // token field holds whatever the last successful page set.
        Map<String, File> fileList = new HashMap<>();
        try {
            Drive.Changes.List request = driveService.changes().list(pageToken)
                    .setFields("nextPageToken, newStartPageToken, changes(fileId, removed, file(id, name, modifiedTime, createdTime, parents, md5Checksum))");
            do {
                ChangeList changes = request.execute();

                for (Change change : changes.getChanges()) {
                    // A removal maps the id to null whatever folder it came from. performSync only
                    // acts on ids that match a local row, and insertNewDriveFiles skips the nulls.
                    if (change.getRemoved()) {
                        fileList.put(change.getFileId(), null);
                    } else {
                        // Changes to files outside the backup folder, or with no parent list
                        // returned, are dropped. Removals pass through unfiltered.
                        if (change.getFile().getParents() != null && change.getFile().getParents().contains(backupFolderId)) {
                            fileList.put(change.getFileId(), change.getFile());
                        }
                    }
                }
                // Overwritten on every page, so after the loop the field holds the value from the
                // last page read. performSync later persists that value.
                startPageToken = changes.getNewStartPageToken();
                request.setPageToken(changes.getNextPageToken());
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(logTag, "Got changed Drive files: " + fileList.size() + " - " + startPageToken);
        return fileList;
    }

    /**
     * Build a Drive resource client.
     */
    private Drive buildDriveService() {
        // Returns the already built client if there is one. Otherwise it builds a client scoped to
        // files created by the app and to app data.
        if (driveService == null) {


            try {
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        context, Arrays.asList("https://www.googleapis.com/auth/drive.file",
                                "https://www.googleapis.com/auth/drive.appdata"));
                credential.setSelectedAccount(account);
                // Requests a token up front so a missing grant or account error is caught here.
                // The catch covers every exception, and driveService is then left null.
                credential.getToken();
                driveService = new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        JacksonFactory.getDefaultInstance(), credential)
                        .setApplicationName("REST API sample")
                        .setRootUrl(System.getProperty("drive.root", Drive.DEFAULT_ROOT_URL))
                        .build();

            } catch (Exception e) {
                Log.e(logTag, "Failed to get token");
                e.printStackTrace();
            }
        }
        return driveService;
    }

    /**
     * Retrieve the current start page token of the Drive changes list.
     *
     * @return The start page token, or null if it cannot be retrieved.
     */
    private String fetchStartPageToken() {
        // Returns null on an I/O failure. performFirstSync then saves null, so the next run
        // repeats the first sync.
        com.google.api.services.drive.model.StartPageToken response = null;
        try {
            response = driveService.changes()
                    .getStartPageToken().execute();
            return response.getStartPageToken();
        } catch (IOException e) {
            Log.e(logTag, "Cannot retrieve getStartPageToken");
            return null;
        }
    }

    /**
     * Builds a provider URI that addresses a record by its Drive id instead of its local id, which
     * performSync uses for rows it matched through the change feed.
     */
    private static Uri driveIdUri(String driveId) {
        return Uri.parse(Archive.Records.CONTENT_DRIVE_ID_URI_BASE + driveId);
    }

    private static Uri recordUri(long recordId) {
        return ContentUris.withAppendedId(Archive.Records.CONTENT_ID_URI_BASE, recordId);
    }

    private static Uri recordsUri() {
        return Archive.Records.CONTENT_ID_URI_BASE;
    }

    /**
     * The key includes the account name, so each account keeps its own position in the change
     * feed.
     */
    private String loadStartPageToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("start_page_token_" + account.name, null);
    }

    /**
     * Upload a local record file into the backup folder on Drive and store its Drive id.
     *
     * @param recordId Local id of the record.
     * @param fileName Local file name of the record.
     */
    private void insertFileToDrive(long recordId, String fileName) {
        // Failures are only logged. The row then keeps a null drive_id and is offered for upload
        // again on the next sync.
        try {
            Uri insertUri = recordUri(recordId);

            File appFile = new File();
            String name = AppUtils.getFileName(fileName);
            Log.e(logTag, "insertFileToDrive name" + name);

            appFile.setName(name);
            appFile.setParents(Collections.singletonList(backupFolderId));

            try {
                File file = null;
                // Sample records are never uploaded. They get the placeholder Drive id "-1" and
                // zero timestamps, which takes them out of the "drive_id is NULL" upload query and
                // out of the full-listing fallback in performSync.
                if (RecordFileUtils.isSampleName(name)) {
                    Log.e(logTag, "insertFileToDrive isSampleRecord " + name);
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("modified", 0);
                    insertValues.put("created", 0);
                    insertValues.put("drive_id", "-1");
                    providerClient.update(insertUri, insertValues, null, null);
                } else {
                    InputStreamContent mediaContent = AppUtils.openInputStreamContent(context, fileName);
                    // A missing or zero-length local file is not uploaded, and the row is left
                    // unchanged.
                    if (mediaContent != null && mediaContent.getLength() > 0) {
                        file = driveService.files().create(appFile, mediaContent)
                                .setFields("id, name, modifiedTime, createdTime")
                                .execute();
                    }
                    // The row takes Drive's own id and timestamps, so later merges compare against
                    // server time and the record is no longer treated as new.
                    if (file != null) {
                        ContentValues insertValues = new ContentValues();
                        insertValues.put("modified", file.getModifiedTime().getValue());
                        insertValues.put("created", file.getCreatedTime().getValue());
                        insertValues.put("drive_id", file.getId());
                        providerClient.update(insertUri, insertValues, null, null);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Download new Drive files and import them into the local archive.
     *
     * @param files Drive files to insert.
     */
    private void insertNewDriveFiles(Collection<File> files) {
        // Entries may be null because change-feed removals are stored as null values. Those
        // entries are skipped.
        Log.d(logTag, "Inserting new Drive files: " + files.size());

        Uri uri = AppUtils.getArchiveUri(context);
        // Maps file names in the archive location to their document URIs, so a Drive file whose
        // name already exists locally replaces the local copy instead of sitting beside it.
        Map<String, Uri> uriMap = AppUtils.listFileUriMap(context, uri);
        for (File file : files) {
            if (file != null) {
                Uri oldUri = uriMap.get(file.getName());
                // An existing file with the same name is deleted before the new document is
                // created.
                if (oldUri != null) {
                    Log.e(logTag, "Already exist " + file.getName());
                    AppUtils.deleteFile(context, oldUri.toString());
                }
                Uri outputUri = AppUtils.createDocumentUri(context, file.getName());
                OutputStream outputStream = AppUtils.openOutputStream2(context, outputUri);

                // downloadFile closes the output stream whether it succeeds or fails. On failure
                // nothing is imported, and the created document is left as it is.
                if (downloadFile(file, outputStream)) {
                    long id = ArchiveImporter.importFile(context, outputUri.toString(), false);
                    // A negative id means the import did not produce a record, so there is no row
                    // to stamp with Drive metadata.
                    if (id < 0) {
                        continue;
                    }

                    Uri updateUri = recordUri(id);

                    ContentValues values = new ContentValues();
                    values.put("modified", file.getModifiedTime().getValue());
                    values.put("created", file.getCreatedTime().getValue());
                    // Storing the Drive id and times lets later syncs pair this row with its Drive
                    // file by id, and prevents insertNewLocalFiles from uploading it again.
                    values.put("drive_id", file.getId());
                    try {
                        providerClient.update(updateUri, values, null, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A single notification for the whole records URI, sent after the loop rather than once
        // per file.
        context.getContentResolver().notifyChange(recordsUri(), null, false);
    }

    /**
     * Upload local records without a Drive id and remove records marked as deleted.
     */
    private void insertNewLocalFiles() {
        // The full listing is used only to collect names, so a local file whose name already
        // exists in the folder is not uploaded a second time. If the listing fails, the whole
        // step, including the deletion purge, is skipped.
        Map<String, File> fileList = listDriveFiles();
        if (fileList == null) {
            return;
        }
        Set<String> fileListSet = new HashSet<>();

        for (File file : fileList.values()) {
            fileListSet.add(file.getName());
        }
        Uri uri = recordsUri();
        // Caches the validity result per model and serial-number pair, so each distinct device is
        // checked once per run however many rows it has.
        java.util.Map<String, Boolean> boolMap = new java.util.HashMap<>();

        try {
            // Selects only rows never linked to Drive. Rows that already have an id, including the
            // "-1" sample placeholder, are handled by the merge paths.
            Cursor cursor = providerClient.query(uri,
                    projectionColumns,
                    "drive_id is NULL",
                    null,
                    null);

            if (cursor != null) {
                Log.d(logTag, "Inserting new local files: " + cursor.getCount());
            }

            // A monitor used to turn the asynchronous validity callback into a blocking wait on
            // this sync thread.
            Object lock = new Object();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long localId = cursor.getInt(0);
                    Uri deleteUri = recordUri(localId);

                    // A non-zero deleted flag on an unsynced row means there is no Drive copy to
                    // remove, so the row is simply deleted from the provider.
                    if (cursor.getShort(4) == 0) {
                        String fullName = cursor.getString(1);
                        String driveId = cursor.getString(3);

                        if (!TextUtils.isEmpty(driveId)) {
                            Log.v(logTag, "Inserting driveId NOT empty " + driveId);
                        }
                        Log.v(logTag, "Inserting driveId " + driveId + " id " + localId + " fullName " + fullName);
                        // Check model and serial number
                        String recorderModel = cursor.getString(5);
                        String recorderNo = cursor.getString(6);
                        // The cache key is the two values concatenated, for example model "M" and
                        // serial "7" give "M7".
                        String key = recorderModel + recorderNo;
                        if (!boolMap.containsKey(key)) {
                            // lock.wait releases the monitor, so the callback can enter its own
                            // synchronized block, store the result and notify. The loop moves on
                            // only after that notification.
                            synchronized (lock) {
                                DeviceValidDate.checkDeviceValidDateStatus(context, recorderModel, recorderNo, deviceStatus -> {
                                    boolMap.put(key, deviceStatus.validity == 1);

                                    synchronized (lock) {
                                        lock.notify();
                                    }
                                });
                                try {
                                    // An interrupt ends the wait early. The lookup below may then
                                    // find no entry and treats the device as not valid.
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Boolean.valueOf is not applied here: a missing entry stays null and is
                        // treated the same as false.
                        Boolean valid = boolMap.get(key);

                        // Rows are uploaded only when the device check reported validity 1 and no
                        // Drive file in the folder already has the same base name.
                        if (valid != null && valid) {
                            if (!fileListSet.contains(AppUtils.getFileName(fullName))) {
                                insertFileToDrive(localId, fullName);
                            } else {
                                Log.e(logTag, "insertNewLocalFiles fileListSet.contains(name) " + fullName);
                            }
                        }
                    } else {
                        // Delete file marked for deletion
                        Log.v(logTag, "Inserting COLUMN_INDEX_DELETED " + localId);
                        try {
                            // Any failure here is ignored, and the row stays flagged for the next
                            // sync.
                            providerClient.delete(deleteUri, null, null);
                        } catch (Exception e) {
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves one local row against one Drive file by comparing the row's modified time with
     * Drive's modifiedTime, both in milliseconds. Equal times do nothing. The uri may address the
     * row by local id or by Drive id, depending on the caller.
     */
    private void mergeFile(Uri uri, Cursor row, File file) {
        // Compare the local and the Drive modification dates; the more recent side wins
        long localModificationDate = row.getLong(2);

        Log.d(logTag, "Modification dates: " + localModificationDate + " - " + file.getModifiedTime().getValue());

        // For example, local 2000 against Drive 1000 pushes local to Drive. If Drive then reports
        // modifiedTime 3000, the row is set to 3000, and the next comparison is a tie that leaves
        // both sides alone.
        if (localModificationDate > file.getModifiedTime().getValue()) {
            // The local file is the most recent
            try {
                // A deletion that is newer than the Drive copy removes the file on Drive first and
                // then the row. If the Drive delete throws, the row is kept.
                if (row.getShort(4) != 0) {
                    // The local file was deleted -> Deleting on Drive + provider
                    Log.d(logTag, "  > Deleting Drive file.");
                    driveService.files().delete(file.getId()).execute();
                    providerClient.delete(uri, null, null);
                } else {
                    // The local file was modified -> upload it to Drive
                    Log.d(logTag, "  > Updating Drive file.");
                    File updates = new File();
                    String name = row.getString(1);
                    updates.setName(AppUtils.getFileName(name));

                    InputStreamContent mediaContent = null;
                    // Hashing the local file avoids re-uploading content Drive already has. When
                    // the checksums match, only the name is sent. A null hash, for instance an
                    // unreadable file, forces a content upload.
                    String hash = computeMd5(AppUtils.openInputStream2(context, name));
                    // Relies on md5Checksum having been requested in the listing or change fields.
                    // Without it the comparison always fails and the content is uploaded every
                    // time.
                    if (hash != null && hash.equalsIgnoreCase(file.getMd5Checksum())) {
                        // file unchanged, update only name
                        file = driveService.files().update(file.getId(), updates)
                                .setFields("id, name, modifiedTime, createdTime")
                                .execute();
                    } else {
                        mediaContent = AppUtils.openInputStreamContent(context, name);
                        if (mediaContent != null) {
                            file = driveService.files().update(file.getId(), updates, mediaContent)
                                    .setFields("id, name, modifiedTime, createdTime")
                                    .execute();
                        } else {
                            file = null;
                        }
                    }

                    // Only the modified column is aligned with Drive. If the local file could not
                    // be opened, nothing is sent and the row stays newer, so the merge is tried
                    // again on the next sync.
                    if (file != null) {
                        // - Update the local date to match server
                        ContentValues values = new ContentValues();
                        values.put("modified", file.getModifiedTime().getValue());
                        providerClient.update(uri, values, null, null);
                    }
                }
            } catch (IOException | RemoteException e) {
                e.printStackTrace();
            }
        } else if (localModificationDate < file.getModifiedTime().getValue()) {
            // The Drive file is the most recent
            Log.d(logTag, "  > Updating local file.");
            // The local file is overwritten by name, and the row takes Drive's modifiedTime so the
            // next sync leaves the file alone.
            OutputStream outputStream = AppUtils.openOutputStreamByName(context, file.getName());
            // The row time changes only after a complete download. A failed download leaves the
            // row older than Drive, so the next merge tries again.
            if (downloadFile(file, outputStream)) {
                ContentValues values = new ContentValues();
                values.put("modified", file.getModifiedTime().getValue());
                try {
                    providerClient.update(uri, values, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Perform the first synchronisation.
     */
    private void performFirstSync() {
        // Order matters here. Duplicates are removed before the listing so each name maps to one
        // Drive file, and the token is fetched before syncing so edits made during the sync appear
        // in the next change feed.
        Log.d(logTag, "Performing first sync");
        deleteDuplicates();
        // A null token is still saved below, which leaves the account without a token and makes
        // the next run another first sync.
        String firstToken = fetchStartPageToken();
        syncExistingFiles();
        // Saved only after the sync has run, so a crash before this point repeats the first sync
        // instead of skipping files.
        saveStartPageToken(firstToken);
        Log.d(logTag, "Done performing first sync: " + firstToken);
    }

    /**
     * Streams the file content into output and reports whether the whole download succeeded. The
     * stream is closed in every case by try-with-resources, so callers must not reuse it.
     */
    private boolean downloadFile(File file, OutputStream output) {
        try (OutputStream stream = output) {
            driveService.files().get(file.getId())
                    .executeMediaAndDownloadTo(stream);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each row whose Drive id appears in the folder listing is merged and then removed from the
     * map. What remains are Drive files with no linked row, which are downloaded as new records.
     * Rows whose id is missing from the listing are left untouched here.
     */
    private void syncExistingFiles() {
        Map<String, File> files = listDriveFiles();
        if (files == null) {
            return;
        }

        try {
            Uri uri = recordsUri();
            // Includes "-1" sample rows, but they cannot match a real Drive id, so they pass
            // through unchanged.
            Cursor cursor = providerClient.query(uri,
                    projectionColumns,
                    "drive_id IS NOT NULL",
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String driveId = cursor.getString(3);
                    if (files.containsKey(driveId)) {
                        File changedFile = files.get(driveId);
                        long localId = cursor.getInt(0);
                        Uri updateUri = recordUri(localId);
                        mergeFile(updateUri, cursor, changedFile);
                        // Removing the matched id is what stops the file from being downloaded
                        // again as a new record at the end of this method.
                        files.remove(driveId);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Runs even if the provider query threw, in which case every Drive file in the listing is
        // treated as new.
        insertNewDriveFiles(files.values());
    }

    /**
     * Writes the token both to preferences and to the field, so a later run in the same process
     * and a fresh instance both see the same value.
     */
    private void saveStartPageToken(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("start_page_token_" + account.name, token);
        // apply writes to disk asynchronously, while the field update below takes effect at once.
        editor.apply();
        startPageToken = token;
    }

    /**
     * Synchronise the folders.
     */
    public void performSync() {
        Log.i(logTag, "performSync");
        // Without a Drive client nothing runs, not even the local deletion purge or the pending
        // uploads.
        if (driveService == null) {
            return;
        }

        // Looked up on every run instead of being cached, so a folder recreated on Drive is picked
        // up the next time.
        backupFolderId = getOrCreateBackupFolder();
        if (backupFolderId == null || backupFolderId.equals("")) {
            Log.e(logTag, "mBackupFolder == null");
            return;
        }

        Log.d(logTag, "Performing sync for " + account.name);

        // A null token also results when a previous first sync could not fetch one, so first-sync
        // handling repeats until a token is saved.
        if (startPageToken == null) {
            performFirstSync();
        } else {
            // Get changes from Drive and provider
            Map<String, File> changedFilesMap = listChangedFiles(startPageToken);
            // The full listing backs up the change feed. It lets rows Drive did not report still
            // be merged for local edits, and shows rows whose file has left the folder. A null
            // listing disables that fallback for this run.
            Map<String, File> driveFilesMap = listDriveFiles();

            // Query files with a google drive ID
            Uri uri = recordsUri();
            try {
                // Only rows already linked to Drive are visited here. Unlinked rows are left for
                // insertNewLocalFiles at the end.
                Cursor cursor = providerClient.query(uri,
                        projectionColumns,
                        "drive_id IS NOT NULL",
                        null,
                        null);

                if (cursor != null) {
                    Log.d(logTag, "Got local changedFiles: " + cursor.getCount());
                    for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                        String driveId = cursor.getString(3);

                        // Rows visited here are updated, merged and deleted through their Drive-id
                        // URI rather than their local id.
                        Uri changedFileUri = driveIdUri(driveId);
                        Log.d(logTag, "Processing local file with drive ID: " + driveId);

                        // A null value means Drive reported the file removed. The local file is
                        // deleted by its stored name and the row is removed even if the file
                        // deletion failed.
                        if (changedFilesMap.containsKey(driveId)) {
                            File changedFile = changedFilesMap.get(driveId);
                            // The file was modified on Drive, do a merge.
                            if (changedFile != null) {
                                Log.d(logTag, "  > Merge the changedFiles: " + driveId);
                                mergeFile(changedFileUri, cursor, changedFile);
                            } else {
                                // The file was removed on Drive, delete it locally
                                Log.d(logTag, "  > Deleting local file: " + driveId);
                                // Only the result is logged. The provider row below is deleted
                                // whether or not the file deletion succeeded.
                                boolean result = AppUtils.deleteFile(context, cursor.getString(1));
                                if (!result) {
                                    Log.i(logTag, "!file.delete()");
                                }
                                providerClient.delete(changedFileUri, null, null);
                            }
                            // Processed file from changes.files
                            changedFilesMap.remove(driveId);
                        } else {
                            Log.d(logTag, "  > The file has not been updated on Drive, eventually update the Drive file: " + driveId);
                            // Skips sample placeholders. It also skips everything when the full
                            // listing failed, so a listing error cannot be mistaken for files
                            // having been removed.
                            if (!driveId.equals("-1") && driveFilesMap != null) {
                                // The file has not been updated on Drive, eventually update the Drive file
                                File driveFile = driveFilesMap.get(driveId);
                                if (driveFile != null) {
                                    mergeFile(changedFileUri, cursor, driveFile);
                                } else {
                                    // The file was removed on Drive, delete it locally
                                    Log.d(logTag, "  > 404 Deleting local file: " + driveId);
                                    // Only the provider row is removed here. Unlike the
                                    // change-feed removal path, the local file itself is not
                                    // deleted.
                                    providerClient.delete(changedFileUri, null, null);
                                }
                            }
                        }
                        // Sent for every row visited, whether or not anything changed for it.
                        context.getContentResolver().notifyChange(changedFileUri, null, false);
                    }
                    cursor.close();
                }
                // Entries still in the map are changed Drive files in the folder with no linked
                // row, plus removals of unknown ids stored as null, which insertNewDriveFiles
                // skips.
                insertNewDriveFiles(changedFilesMap.values());

                // Persists the token that listChangedFiles left in the field, so the next run
                // starts from the end of this change feed.
                saveStartPageToken(startPageToken);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Runs after both branches, so new local records are uploaded only once Drive-side changes
        // and new downloads have been applied.
        insertNewLocalFiles();

        Log.d(logTag, "Done performing sync for " + account.name);
    }
}
