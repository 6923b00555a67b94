/*
 * Lists blood pressure readings passed as a serializable list of maps under BP_ARRAY. Each map
 * gives SYS, DIAS and TIME_STRING for display and an int TIME that identifies the reading.
 * Long-pressing a row opens a context menu titled with that reading. Choosing delete reports its
 * TIME to the DeleteListener and removes the row from the list. Without a listener, the delete
 * item does nothing.
 */
package com.dalvevan.telecardian.client.views.bike;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatDialog;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.utils.BaseDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BikeBloodPressureListDialog extends BaseDialogFragment {
    /**
     * This is the same list the adapter shows, so removing from it and then notifying the adapter
     * updates the screen.
     */
    private ArrayList readings;
    private SimpleAdapter adapter;
    private DeleteListener deleteListener;

    private boolean onDeleteSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        HashMap<String, Object> bpData = (HashMap<String, Object>) adapter.getItem(info.position);
        // The row is removed only when a listener took the delete, which keeps the display in step
        // with what the listener removed.
        int time = (int) bpData.get("TIME");
        if (deleteListener != null) {
            deleteListener.onDelete(time);
            readings.remove(info.position);
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    private void onCloseClicked(View v) {
        getDialog().dismiss();
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_bp_list, container);
        readings = (ArrayList) getArguments().getSerializable("BP_ARRAY");

        ListView listView = rootView.findViewById(R.id.listView2);
        // The empty view appears when the list holds no readings.
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        String[] from = {"SYS", "DIAS", "TIME_STRING"};
        int[] to = {R.id.dialog_sys, R.id.dialog_dias, R.id.dialog_datetime};
        adapter = new SimpleAdapter(getActivity(), readings,
                R.layout.two_row_list_item_with_circle, from, to);
        listView.setAdapter(adapter);
        // Registering makes a long press call onCreateContextMenu with the pressed row's position.
        registerForContextMenu(listView);


        Button buttonSubmit = (Button) rootView.findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(this::onCloseClicked);

        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater2 = getActivity().getMenuInflater();
        inflater2.inflate(R.menu.context_bloodpressure, menu);

        MenuItem menuItem = menu.findItem(R.id.popup_delete);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        HashMap<String, Object> bpData = (HashMap<String, Object>) adapter.getItem(info.position);
        // Locale.ROOT keeps the digits plain. %d needs SYS and DIAS stored as integers, giving a
        // header such as "<time string> 120/80".
        menu.setHeaderTitle(String.format(Locale.ROOT, "%s %d/%d", bpData.get("TIME_STRING"), bpData.get("SYS"), bpData.get("DIAS")));
        menuItem.setOnMenuItemClickListener(this::onDeleteSelected);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.AppDialogTheme);
        dialog.setTitle(R.string.measure_hand_bloodpressure);
        return dialog;
    }

    public interface DeleteListener {
        /**
         * timeId is the TIME value of the reading being removed.
         */
        void onDelete(int timeId);
    }
}
