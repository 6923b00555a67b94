/*
 * Lists the recorder files being synchronized, fed by messages from a RecorderServiceHelper, and
 * closes itself once syncing has ended and no patient choice is still open. handleMessage receives
 * the file list in a Bundle, builds a SyncFilesAdapter over it, and then replaces or appends
 * entries as progress messages arrive. When any file is flagged needPatient, a
 * SyncPatientSelectDialog is shown. Its result returns through onHelperResult, which builds a
 * PatientInfo from the doctor and patient queries, passes it to the helper and asks the user to
 * confirm. The flags syncDone and patientPending are shared by these paths, and finishIfDone
 * closes the activity only when both allow it.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper;
import com.dalvevan.telecardian.client.controllers.service.PatientServiceInfo;
import com.dalvevan.telecardian.client.controllers.service.RecorderServiceHelper;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.ProgressInfo;
import com.dalvevan.telecardian.client.models.SyncFileInfo;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.utils.FileUtils;
import com.dalvevan.utils.BaseDialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FilesSyncActivity extends BaseActivity implements DeviceServiceHelper.HelperCallback, BaseDialogFragment.ResultListener {

    private static final String TAG = FilesSyncActivity.class.getSimpleName();
    /**
     * Passed unchanged to the RecorderServiceHelper constructor in onCreate.
     */
    private final int initialMode = 0;
    private RecorderServiceHelper recorderHelper;

    /**
     * Raw list of SyncFileInfo entries that stays null until a message carrying FILES_SYNC_LIST
     * arrives. The adapter is built over this same list, so edits made here and followed by
     * notifyDataSetChanged show up in the ListView.
     */
    private ArrayList syncFiles;
    private BaseAdapter adapter;
    /**
     * Set when the sync-end message arrives and cleared when a new sync starts. It closes the
     * activity only together with patientPending being false.
     */
    private boolean syncDone;
    /**
     * True while the patient confirmation dialog from onHelperResult is open. It holds the
     * activity open even after syncDone is set.
     */
    private boolean patientPending;
    private ProgressBar progressBar;
    private TextView timeLeftView;
    private TextView fileCountView;


    /**
     * Null entries are skipped. The dialog is shown at most once per call, however many entries
     * need a patient.
     */
    private void checkPatientNeeded() {
        boolean needPatientSelect = false;
        for (int i = 0; i < syncFiles.size(); i++) {
            SyncFileInfo fileInfo = (SyncFileInfo) syncFiles.get(i);
            if ((fileInfo != null) && fileInfo.needPatient) {
                needPatientSelect = true;
                break;
            }
        }
        if (needPatientSelect) {
            showPatientSelectDialog();
        }
    }

    private void finishIfDone() {
        if (syncDone && !patientPending) {
            finish();
        }
    }

    /**
     * Guards against a list that is still null and against positions outside it. Only entries
     * still flagged needPatient reopen the patient dialog.
     */
    private void onFileClicked(AdapterView parent, View view, int position, long id) {
        if (syncFiles != null && 0 <= position && position < syncFiles.size()) {
            SyncFileInfo fileInfo = (SyncFileInfo) syncFiles.get(position);
            if (fileInfo != null && fileInfo.needPatient) {
                showPatientSelectDialog();
            }
        }
    }

    /**
     * Reached only from the stop-sync confirmation dialog built in onOptionsItemSelected.
     */
    private void onStopConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        recorderHelper.sendCommand339();
    }

    private static void onStopCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Hands the chosen patient to the helper, then clears patientPending. If the sync already
     * ended, this closes the activity.
     */
    private void onPatientConfirmed(PatientInfo patientInfo, DialogInterface dialog, int which) {
        dialog.dismiss();
        recorderHelper.setPatientInfo(patientInfo);
        patientPending = false;
        finishIfDone();
    }

    /**
     * Nothing is sent to the helper, but the pending flag is still cleared so that a finished sync
     * can close the activity.
     */
    private void onPatientCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
        patientPending = false;
        finishIfDone();
    }

    /**
     * Request code 1 must match the check in onHelperResult, which ignores every other code.
     */
    private void showPatientSelectDialog() {
        Bundle args = new Bundle();
        args.putInt("REQUEST_CODE", 1);
        SyncPatientSelectDialog patientSelectDialog = new SyncPatientSelectDialog();
        patientSelectDialog.setArguments(args);
        patientSelectDialog.show(getSupportFragmentManager(), "SyncPatientSelectDialog");
    }

    /**
     * Returns false for any code not listed, so that message is reported as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {

        boolean msgHandled = true;

        Bundle b;
        switch (msg.what) {
            case 338:
                showPatientSelectDialog();
                break;
            case 10562:
                // A new sync clears the done flag and asks the helper again for the current sync
                // state.
                syncDone = false;
                recorderHelper.getFilesSyncState();
                break;
            case 10563:
                if ((syncFiles != null) && (adapter != null)) {
                    // The list is emptied and redrawn before syncDone is set. finishIfDone then
                    // closes the activity unless a patient confirmation is still open.
                    syncFiles.clear();
                    adapter.notifyDataSetChanged();
                }
                syncDone = true;
                finishIfDone();
                break;
            case 10564:
                ProgressInfo progressInfo = (ProgressInfo) msg.obj;
                progressBar.setProgress(progressInfo.progress);
                timeLeftView.setText(String.format(Locale.ROOT, "%s", FileUtils.formatTime(progressInfo.timeLeft)));
                // The counter is one-based: filePos 2 with a 5-entry list reads "3 / 5".
                fileCountView.setText(String.format(Locale.ROOT, "%s / %s", progressInfo.filePos + 1, syncFiles != null ? syncFiles.size() : 0));

                SyncFileInfo fileInfo = progressInfo.fileInfo;

                int pos = progressInfo.filePos;
                // A pos equal to the size appends: with 3 entries, pos 3 becomes the fourth. A pos
                // inside the list replaces that entry. Any other pos, or no list yet, changes only
                // the header views.
                if ((syncFiles != null) && (pos == syncFiles.size())) {
                    syncFiles.add(fileInfo);
                    adapter.notifyDataSetChanged();
                } else if ((syncFiles != null) && (0 <= pos) && (pos < syncFiles.size())) {
                    syncFiles.set(pos, fileInfo);
                    adapter.notifyDataSetChanged();
                }

                break;
            case 570:
                b = msg.getData();
                if ((b != null) && b.containsKey("FILES_SYNC_LIST")) {
                    // Each list message replaces both the list and the adapter, then checks
                    // whether any file needs a patient.
                    syncFiles = (ArrayList) b.getSerializable("FILES_SYNC_LIST");
                    if (syncFiles != null) {
                        ListView lv = (ListView) findViewById(android.R.id.list);
                        adapter = new SyncFilesAdapter(this, syncFiles);
                        lv.setAdapter(adapter);
                        checkPatientNeeded();
                    }
                }
                break;

            default:
                msgHandled = false;
        }
        return msgHandled;
    }

    @Override
    public void onHelperResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            Uri patUri = data.getData();
            if (patUri != null) {
                Log.e(TAG, "Pat URI " + patUri);
                Cursor docCursor = getContentResolver().query(Archive.Defaults.CONTENT_DOCTOR_URI, AppUtils.DOCTOR_COLUMNS, null,
                        null, null);
                Cursor cursor = getContentResolver().query(patUri, AppUtils.PATIENT_COLUMNS, null, null, null);

                PatientInfo patientInfo = AppUtils.buildPatientInfo(docCursor, cursor);
                recorderHelper.syncFiles(new PatientServiceInfo(patientInfo));

                patientPending = true;
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.msg_recorder_data_to_patient, patientInfo.name))
                        .setPositiveButton(android.R.string.yes,
                                (d, w) -> onPatientConfirmed(patientInfo, d, w))
                        .setNegativeButton(android.R.string.no,
                                (d, w) -> onPatientCancelled(d, w))
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_sync);

        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(this::onFileClicked);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        timeLeftView = (TextView) findViewById(R.id.timeLeft);
        fileCountView = (TextView) findViewById(R.id.fileCount);

        // Created here but only bound in onResume.
        recorderHelper = new RecorderServiceHelper(this, initialMode, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Unbinds before the base teardown runs.
        recorderHelper.unbindDeviceService();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The stop command is sent only after the user confirms in this dialog.
        if (id == R.id.action_stop_sync) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.msg_recorder_stop_data_sync))
                    .setPositiveButton(android.R.string.yes, (d, w) -> onStopConfirmed(d, w))
                    .setNegativeButton(android.R.string.no, (d, w) -> onStopCancelled(d, w))
                    .show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binds only when not already bound. The sync state is requested only when no list has
        // been received yet, so coming back to the activity keeps the list it holds.
        if (!recorderHelper.isBound()) {
            recorderHelper.bindDeviceService();
            if (syncFiles == null) {
                recorderHelper.getFilesSyncState();
            }
        }
    }

    /**
     * Renders one SyncFileInfo per row and caches each row's views in a ViewHolder stored as the
     * view's tag.
     */
    public static final class SyncFilesAdapter extends ArrayAdapter<SyncFileInfo> {

        /**
         * One formatter per adapter, with medium date and time styles in the default locale.
         */
        private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

        public SyncFilesAdapter(Context context, ArrayList objects) {
            super(context, R.layout.item_sync_file, objects);
        }

        private static class ViewHolder {

            TextView patientNameView;
            TextView timeView;
            TextView statusView;
            ProgressBar progressBar;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            SyncFileInfo fileInfo = getItem(position);

            // A row is inflated only when there is no recycled view to reuse. Otherwise the cached
            // holder skips the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_sync_file, parent, false);
                holder = new ViewHolder();
                holder.patientNameView = (TextView) convertView.findViewById(R.id.patName);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.statusView = (TextView) convertView.findViewById(R.id.status);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.sync_file_progress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (fileInfo != null) {
                // Rows that still need a patient show the choose-patient prompt in place of a
                // name.
                if (fileInfo.needPatient) {
                    holder.patientNameView.setText(getContext().getString(R.string.msg_recorder_data_choose_patient));
                } else {
                    holder.patientNameView.setText(fileInfo.patientName);
                }
                holder.timeView.setText(dateFormat.format(fileInfo.time));
                holder.statusView.setText(fileInfo.received ? "Ok" : "");
                // The bar is hidden for received files and for files with no bytes yet. Progress
                // is a percentage: pos 512 of size 2048 gives 25. It is computed in long, and a
                // size of zero gives 0.
                holder.progressBar.setVisibility((fileInfo.received || fileInfo.pos <= 0) ? View.GONE : View.VISIBLE);
                holder.progressBar.setProgress(fileInfo.size > 0 ? (int) ((fileInfo.pos * 100L) / fileInfo.size) : 0);
            } else {
                holder.patientNameView.setText("");
                holder.timeView.setText("");
                holder.statusView.setText("");
                holder.progressBar.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
