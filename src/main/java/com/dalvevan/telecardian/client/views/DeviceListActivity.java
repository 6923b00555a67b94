/*
 * Builds a plain list screen, starts a scan when created, fills the list from DiscoveryListener
 * callbacks and stops the scan when destroyed. addresses and the adapter rows are appended
 * together, so one list position indexes both. A tap cancels the scan and returns the address at
 * that position.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.Bluetooth.BluetoothDiscovery;
import com.dalvevan.telecardian.client.controllers.Bluetooth.Discovery;
import com.dalvevan.telecardian.client.controllers.Bluetooth.DiscoveryListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the Bluetooth devices a scan finds, kept to the classes in the "bluetooth_class_filter"
 * extra when given; the picked device's address is returned as "device_address" with RESULT_OK.
 */
public class DeviceListActivity extends BaseActivity implements DiscoveryListener {
    /**
     * Kept in step with adapter: index i here holds the address of row i. Duplicates are skipped,
     * so each device appears once.
     */
    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Discovery discovery;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by back, or any other way than a tap, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            discovery.cancel();
            setResult(RESULT_OK, new Intent().putExtra("device_address", addresses.get(position)));
            finish();
        });
        setContentView(listView);
        // When the extra is absent the filter is null and every found device is listed.
        discovery = new BluetoothDiscovery(this, this,
                (Set<Integer>) getIntent().getSerializableExtra("bluetooth_class_filter"));
        // The receiver is registered before the scan starts, so no found or finished broadcast
        // arrives unheard.
        discovery.registerReceivers();
        setTitle(R.string.recorder_list_searching_title);
        discovery.startDiscovery();
    }

    @Override
    public void onDeviceFound(String name, String path, boolean selected, int bondState) {
        if (!addresses.contains(path)) {
            addresses.add(path);
            // A device without a name shows only its address; a named one shows the name with the
            // address on a second line.
            adapter.add(name != null ? name + "\n" + path : path);
        }
    }

    @Override
    public void onDiscoveryFinished() {
        // The title changes only once the adapter reports that the scan has finished.
        setTitle(R.string.recorder_list_found_list);
    }

    @Override
    protected void onDestroy() {
        // Stopping cancels the scan and unregisters this activity's receiver before the activity
        // goes away.
        discovery.stop();
        super.onDestroy();
    }
}
