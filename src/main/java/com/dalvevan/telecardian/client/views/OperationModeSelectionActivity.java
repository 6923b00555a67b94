/*
 * Shows four operation modes as a list, highlights the mode passed in the "MODE" extra, and greys
 * out modes missing from the "SUPPORT_MODES" set. When the user taps a supported row, the activity
 * returns its mode number to the caller in a "MODE" extra with RESULT_OK and finishes. A tap on an
 * unsupported row shows a toast and leaves the screen open. indexToMode and modeToIndex translate
 * between list positions and mode numbers. The row adapter and the click listener both read
 * supportedModes and currentIndex, which onCreate fills before either of them runs.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dalvevan.telecardian.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OperationModeSelectionActivity extends AppCompatActivity {
    /**
     * Mode numbers the caller accepts, held as Integers; rows whose mode is absent are greyed and
     * refuse clicks.
     */
    Set supportedModes;
    /**
     * List position of the mode in effect when the screen opened; that row gets the primary
     * highlight.
     */
    private int currentIndex;

    // Maps a list position to an operation mode, -1 if the position has none
    private int indexToMode(int index) {
        // Row order here must match the order in which onCreate adds the labels; for example,
        // position 2 yields mode 4, and mode 2 has no row.
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            default:
                return -1;
        }
    }

    // Maps an operation mode to its list position, unknown modes go to the first one
    private int modeToIndex(int mode) {
        // Inverse of indexToMode; mode 1 and any unknown value, such as 0 or 2, both land on
        // position 0.
        switch (mode) {
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used when there are no extras, so the first row is highlighted.
        int mode = 1;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            supportedModes = (HashSet) extras.getSerializable("SUPPORT_MODES");
            mode = extras.getInt("MODE");
        }
        // Also reached when extras exist but carry no "SUPPORT_MODES" entry; then only mode 1 is
        // selectable.
        if (supportedModes == null) {
            supportedModes = new HashSet<Integer>() {{
                add(1);
            }};
        }

        currentIndex = modeToIndex(mode);

        setContentView(R.layout.activity_operation_mode_selection);
        ListView listView = (ListView) findViewById(R.id.listView);

        // Each map fills one row, and the insertion order defines the positions that indexToMode
        // maps.
        ArrayList data = new ArrayList();
        HashMap item_map;

        item_map = new HashMap();
        item_map.put("TEXT1", getString(R.string.mode_real_by_minutes));
        data.add(item_map);

        item_map = new HashMap();
        item_map.put("TEXT1", getString(R.string.mode_beat_by_beat));
        data.add(item_map);

        item_map = new HashMap();
        item_map.put("TEXT1", getString(R.string.mode_rhythm));
        data.add(item_map);

        item_map = new HashMap();
        item_map.put("TEXT1", getString(R.string.mode_averaged));
        data.add(item_map);


        // No row sets "TEXT2", so the second text line of each item stays empty.
        String[] from = new String[]{"TEXT1", "TEXT2"};
        int[] to = new int[]{android.R.id.text1, android.R.id.text2};

        SelectedSimpleAdapter listAdapter = new SelectedSimpleAdapter(this, data,
                android.R.layout.simple_list_item_2, from, to);

        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener((parent, itemClicked, position, id) -> {
            int selectedMode = indexToMode(position);
            // The support check runs before anything is returned, so the caller only ever receives
            // a mode from its own set.
            if (!supportedModes.contains(selectedMode)) {
                Toast.makeText(this, getString(R.string.retro_text_no_support), Toast.LENGTH_LONG).show();
                return;
            }
            if (selectedMode >= 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", selectedMode);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.invs_op_mode_unimplemented), Toast.LENGTH_LONG).show();
            }
        });
    }

    private final class SelectedSimpleAdapter extends SimpleAdapter {
        public SelectedSimpleAdapter(Context context, List data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = super.getView(position, view, parent);

            // The current row keeps its highlight even when its mode is not in supportedModes;
            // grey applies only to the other rows.
            if (position == currentIndex) {
                v.setBackgroundColor(ContextCompat.getColor(OperationModeSelectionActivity.this, R.color.colorPrimaryTrans));
            } else if (!supportedModes.contains(indexToMode(position))) {
                v.setBackgroundColor(ContextCompat.getColor(OperationModeSelectionActivity.this, R.color.colorGrayTrans));
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
            return v;
        }
    }
}
