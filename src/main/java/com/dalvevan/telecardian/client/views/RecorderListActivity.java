/*
 * Lets the user pick a Bluetooth recorder and returns its address to the caller in an ADDRESS
 * extra. One shared list holds header rows and recorder rows. Recorders saved in a private
 * preferences file come first under a paired header, then a found header, after which devices
 * reported through onDeviceFound are appended. Each run of recorder rows between headers is kept
 * sorted by compareItems. Discovery starts in onStart once permissions are held, or after
 * permissions are granted or Bluetooth is enabled. It restarts from onDiscoveryFinished until
 * onStop sets stopped, and onDestroy stops it.
 */
package com.dalvevan.telecardian.client.views;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.Bluetooth.BluetoothDiscovery;
import com.dalvevan.telecardian.client.controllers.Bluetooth.Discovery;
import com.dalvevan.telecardian.client.controllers.Bluetooth.DiscoveryListener;
import com.dalvevan.telecardian.client.utils.RecorderArrayAdapter;
import com.dalvevan.telecardian.client.utils.RecorderArrayAdapter.RecorderListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RecorderListActivity extends BaseActivity implements DiscoveryListener {

    private static final String TAG = RecorderListActivity.class.getSimpleName();

    private BluetoothAdapter bluetoothAdapter;
    private String recorderName;
    private String recorderAddress;
    /**
     * Taken from the extras. Any non-zero value adds the current recorder to the list and shows
     * the connect-to-saved button; the values 4 and 5 also mark it as selected.
     */
    private int connectState;
    private Discovery discovery;
    /**
     * True between onStop and onStart, so that a finished scan is not restarted while the screen
     * is hidden.
     */
    private boolean stopped;
    /**
     * The adapter's backing list; positions from view holders index straight into it, headers
     * included.
     */
    private final List<RecorderArrayAdapter.Item> items = new ArrayList<>();
    private RecorderArrayAdapter adapter;
    /**
     * Assigned in onCreate before loadPairedRecorders, which sorts with it.
     */
    private Comparator<RecorderArrayAdapter.Item> comparator;

    /**
     * For a known address it can only set selected to true (never back to false), and it replaces
     * the title only with a non-empty one. An unknown device is appended only if it has a title or
     * pairedState is 2, so a nameless device with any other state is dropped. New rows pass false
     * as the last constructor argument, while saved recorders pass true.
     */
    private void addOrUpdateItem(List<RecorderArrayAdapter.Item> items, String title, String address,
                                 boolean selected, int pairedState) {
        RecorderListItem item = findItemByAddress(items, address);
        if (item != null) {
            if (selected) {
                item.setSelected(true);
            }
            if (!TextUtils.isEmpty(title)) {
                item.setTitle(title);
            }
        } else if (!TextUtils.isEmpty(title) || pairedState == 2) {
            items.add(new RecorderListItem(title, address, selected, false));
        }
    }

    /**
     * The preferences file maps address to name; saveRecorder writes to the same file.
     */
    private static void removePairedRecorder(Context context, String path) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences(
                "com.dalvevan.telecardian.client.paired_recorders",  Context.MODE_PRIVATE)
                .edit();
        prefEditor.remove(path);
        prefEditor.apply();
    }

    private void startDiscovery() {
        // The title is reset to the searching text on every start, including each automatic
        // restart.
        setTitle(R.string.recorder_list_searching_title);
        discovery.startDiscovery();
    }

    private void loadPairedRecorders() {
        // Rebuilds the list from scratch, so earlier found devices are discarded.
        items.clear();

        SharedPreferences prefRecorders = getSharedPreferences("com.dalvevan.telecardian.client.paired_recorders",
                Context.MODE_PRIVATE);

        Map<String, ?> map = prefRecorders.getAll();
        // The paired header appears only when at least one recorder is saved.
        if (map.size() > 0) {
            items.add(new RecorderArrayAdapter.HeaderListItem(getString(R.string.recorder_list_paired_list)));

            for (Map.Entry<String, ?> entry : map.entrySet()) {
                String path = entry.getKey();
                // Entries with an empty key are skipped, and the stored value's toString is used
                // as the display name.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                String name = entry.getValue().toString();
                items.add(new RecorderListItem(name, path, false, true));
            }

            Collections.sort(items, comparator);
        }

        // The found header is always the last item, so devices that addOrUpdateItem appends land
        // in this section.
        items.add(new RecorderArrayAdapter.HeaderListItem(getString(R.string.recorder_list_found_list)));

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true if the permissions were already granted, false if not.
     * Will request them, from activity, if it not allowed.
     */
    private static boolean hasBluetoothPermissions(Activity activity) {
        boolean result;
        // SDK 33 and above checks location, scan and connect. SDK 31 and 32 also require
        // write-storage. Older versions check only write-storage and location. The request below
        // asks for the same set under code 101, which onRequestPermissionsResult handles.
        if (Build.VERSION.SDK_INT >= 33) {
            result = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= 31) {
            result = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            result = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        }
        if (!result) {
            // Permission is not granted
            String[] permissions;
            if (Build.VERSION.SDK_INT >= 33) {
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                };
            } else if (Build.VERSION.SDK_INT >= 31) {
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    101);
        }
        return result;
    }

    /**
     * Linear scan that skips headers and returns the first recorder whose path matches, or null.
     */
    private RecorderListItem findItemByAddress(List<RecorderArrayAdapter.Item> items, String path) {
        RecorderListItem item = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof RecorderListItem) {
                item = (RecorderListItem) items.get(i);
                if (item.getPath().equals(path)) {
                    break;
                }
                // Reset so that a non-matching last recorder is not returned when the loop ends
                // without a match.
                item = null;
            }
        }
        return item;
    }

    /**
     * Orders recorders with active ones first, then selected ones, then by title, then by path.
     * For example, two inactive, unselected rows titled "A" and "B" sort A before B. Any pair
     * involving a header compares as 0.
     */
    private static int compareItems(RecorderArrayAdapter.Item lhs, RecorderArrayAdapter.Item rhs) {
        int result = 0;
        if (lhs instanceof RecorderListItem && rhs instanceof RecorderListItem) {
            RecorderListItem lhsRecorder = (RecorderListItem) lhs;
            RecorderListItem rhsRecorder = (RecorderListItem) rhs;
            result = Boolean.compare(rhsRecorder.isActive(), lhsRecorder.isActive());
            if (result == 0) {
                result = Boolean.compare(rhsRecorder.isSelected(), lhsRecorder.isSelected());
                if (result == 0) {
                    result = lhsRecorder.getTitle().compareTo(rhsRecorder.getTitle());
                    if (result == 0) {
                        result = lhsRecorder.getPath().compareTo(rhsRecorder.getPath());
                    }
                }
            }
        }

        return result;
    }

    private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            RecorderListActivity.super.onCreateContextMenu(menu, v, menuInfo);
            // The view's tag holds its ViewHolder. The position is checked so that a stale
            // position or a header row gets no menu.
            RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder) v.getTag();
            int pos = vh.getBindingAdapterPosition();
            if (pos < 0 || pos >= items.size() || !(items.get(pos) instanceof RecorderListItem)) {
                return;
            }
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.recorder_list_context_menu, menu);
            MenuItem item = menu.findItem(R.id.item_remove_paired);
            final RecorderListItem li = (RecorderListItem) items.get(pos);
            if (li != null) {
                String title = li.getTitle();
                String path = li.getPath();
                menu.setHeaderTitle(title);
                // The position is captured when the menu is built, and removal looks the item up by path.
                item.setOnMenuItemClickListener(i -> removeRecorder(path, pos, i));
            }
        }

        // Deletes the saved entry, removes the row by its path, refreshes the list and starts
        // discovery again. Returning true marks the menu click as handled.
        private boolean removeRecorder(String path, int pos, MenuItem item) {
            removePairedRecorder(RecorderListActivity.this, path);
            items.remove(findItemByAddress(items, path));
            adapter.notifyDataSetChanged();
            startDiscovery();
            return true;
        }
    };

    /**
     * A repeat report for a known device changes something only when it is selected. In that case
     * the selected flag is set, the sections are re-sorted and the list is refreshed. A repeat
     * without selection skips both steps. An unknown device always triggers a re-sort and refresh,
     * even when addOrUpdateItem drops it.
     */
    @Override
    public void onDeviceFound(String name, String path, boolean selected, int bondState) {
        boolean notify = true;
        RecorderListItem li = findItemByAddress(items, path);
        if (li != null) {
            if (selected) {
                li.setSelected(true);
            } else {
                notify = false;
            }
        } else {
            addOrUpdateItem(items, name, path, selected, bondState);
        }
        if (notify) {
            sortSections();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts each run of recorders between headers separately. For [H, a, b, H, c] it sorts the
     * empty range 0..0, then 1..3, then 4..5. The loop runs to size inclusive so that the last run
     * is sorted too.
     */
    private void sortSections() {
        int start = 0;
        for (int i = 0; i <= items.size(); i++) {
            if (i == items.size() || !(items.get(i) instanceof RecorderListItem)) {
                Collections.sort(items.subList(start, i), comparator);
                start = i + 1;
            }
        }
    }

    @Override
    public void onDiscoveryFinished() {
        // Scans restart back to back while the activity is started.
        if (!stopped) {
            startDiscovery();
        }
    }

    public void requestBluetoothEnable() {
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent bluetoothEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back through onActivityResult under code 107.
            startActivityForResult(bluetoothEnableIntent, 107);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 107) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth Enabled.
                // Continue initialization -> start discovery of devices.
                startDiscovery();
            } else {
                Log.d(TAG, "BT not enabled");
                Toast.makeText(this, R.string.recorder_list_bt_not_enabled_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder_list_activity);

        // Leaving by Back returns a cancelled result unless a later step sets another one.
        setResult(RESULT_CANCELED);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            recorderName = extras.getString("NAME");
            recorderAddress = extras.getString("ADDRESS");
            connectState = extras.getInt("CONNECT_STATE", 0);
        }

        // Must be set before loadPairedRecorders, which sorts with it.
        comparator = (lhs, rhs) -> compareItems(lhs, rhs);
        adapter = new RecorderArrayAdapter(items);
        adapter.setHasStableIds(true);
        adapter.setContextMenuListener(contextMenuListener);
        adapter.setClickListener(itemClickListener);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // specify an adapter
        recyclerView.setAdapter(adapter);

        loadPairedRecorders();

        Button btnSaved = findViewById(R.id.connect_saved_button);

        if (connectState != 0) {
            // pairedState 2 makes sure the current recorder is added even when it has no name.
            onDeviceFound(recorderName, recorderAddress, connectState == 5 ||
                            connectState == 4,
                    2);
            btnSaved.setVisibility(View.VISIBLE);
            btnSaved.setText(getString(R.string.recorder_list_connect_to_saved, recorderName));
            // This button returns result code 1001, unlike a row pick, which returns RESULT_OK.
            btnSaved.setOnClickListener(this::finishWithSavedAddress);
        } else if (!TextUtils.isEmpty(recorderAddress) && !TextUtils.isEmpty(recorderName)) {
            btnSaved.setVisibility(View.VISIBLE);
            btnSaved.setText(getString(R.string.recorder_list_connect_to_recently_selected, recorderName));
            btnSaved.setOnClickListener(this::finishWithAddress);
        }

        // Created before the Bluetooth check below, so onStop and onDestroy can call it even when
        // the device has no adapter and onCreate returns early.
        discovery = new BluetoothDiscovery(this, this);
        discovery.registerReceivers();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            return;
        }

        // Prompts only when Bluetooth is off. If it is already on, the scan starts from onStart.
        requestBluetoothEnable();
    }

    private void finishWithSavedAddress(View v) {
        Intent intent = new Intent();
        intent.putExtra("ADDRESS", recorderAddress);
        setResult(1001, intent);
        finish();
    }

    private void finishWithAddress(View v) {
        Intent intent = new Intent();
        intent.putExtra("ADDRESS", recorderAddress);
        setResult(RESULT_OK, intent);
        finish();
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The scan is cancelled on any tap, even one on a header that then returns without a
            // result.
            discovery.cancel();

            RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder) v.getTag();
            int pos = vh.getBindingAdapterPosition();
            if (pos < 0 || pos >= items.size() || !(items.get(pos) instanceof RecorderListItem)) {
                return;
            }
            RecorderListItem li = (RecorderListItem) items.get(pos);
            if (li != null) {
                String address = li.getPath();

                Intent intent = new Intent();
                intent.putExtra("ADDRESS", address);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * Public and static so that other screens can record a recorder. It stores address→name in the
     * same file that loadPairedRecorders reads.
     */
    public static void saveRecorder(Context context, String address, String recorderName) {
        //save recorder
        SharedPreferences.Editor prefEditor = context.getSharedPreferences(
                "com.dalvevan.telecardian.client.paired_recorders",  Context.MODE_PRIVATE)
                .edit();
        prefEditor.putString(address, recorderName);
        prefEditor.apply();
    }

    @Override
    protected void onDestroy() {
        discovery.stop();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Counts as granted only if every result is granted and the array is not empty. A
        // cancelled request gives empty arrays, so the screen shows a message and closes.
        if (requestCode == 101) {
            // If request is cancelled, the result arrays are empty.
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (grantResults.length > 0 && granted) {
                // permission was granted
                startDiscovery();
            } else {
                Toast.makeText(this, "The app was not allowed to connect recorders.", Toast.LENGTH_LONG).show();
                finish();
            }
            return;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before discovery starts so that onDiscoveryFinished can restart scans again.
        stopped = false;
        if (hasBluetoothPermissions(this)) {
            startDiscovery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set before cancelling so that a finish callback caused by the cancel does not start a
        // new scan.
        stopped = true;
        discovery.cancel();
    }
}
