/*
 * Shows the protocol names from the "protocol_list" preference store in sorted order, for picking
 * or saving a bike protocol. Tapping a name, or pressing save with a typed name, sends RESULT_OK
 * with that name under PROTOCOL_NAME through sendResult and dismisses the dialog; the caller does
 * the actual load or save. With ACTION_PICK the name field and save button are hidden. A long
 * press offers delete, which removes the name from the store and refreshes the list.
 */
package com.dalvevan.telecardian.client.views.bike;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.utils.PreferenceBikeParameterList;
import com.dalvevan.utils.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BikeProtocolListDialog extends BaseDialogFragment {

	private PreferenceBikeParameterList protocolStore;
	/**
	 * Backing list of the adapter; reloadProtocols refills it in place so that the adapter sees
	 * each change.
	 */
	private List protocolNames;
	private ArrayAdapter adapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_Telecardian_Dialog_Alert);

		dialog.setTitle(R.string.protocol_list_dialog_title);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.v_bike_protocol_list_dialog, container);

		// The ACTION argument is required, so arguments must be set before the dialog is shown.
		String action = getArguments().getString("ACTION");
		ListView lvNames = (ListView) view.findViewById(R.id.protocol_list_dialog_names);

		protocolStore = new PreferenceBikeParameterList(getActivity(), "protocol_list");
		protocolNames = new ArrayList();
		adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, protocolNames);

		reloadProtocols();

		lvNames.setAdapter(adapter);
		lvNames.setOnItemClickListener((parent, view1, position, id) ->
				onProtocolItemClick(parent, view1, position, id));
		registerForContextMenu(lvNames);

		final EditText nameEdit = (EditText) view.findViewById(R.id.protocol_list_dialog_name_edit);
		Button bSave = (Button) view.findViewById(R.id.protocol_list_dialog_save_button);
		bSave.setOnClickListener(v -> onSaveClicked(nameEdit, v));
		Button bCancel = (Button) view.findViewById(R.id.protocol_list_dialog_cancel_button);
		bCancel.setOnClickListener(v -> onCancelClicked(v));

		if (Intent.ACTION_PICK.equals(action)) {
			nameEdit.setVisibility(View.GONE);
			bSave.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater mi = getActivity().getMenuInflater();
		mi.inflate(R.menu.m_bike_protocol_list_dialog, menu);
		MenuItem item = menu.findItem(R.id.action_delete);
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The menu header shows the long-pressed name.
		menu.setHeaderTitle((String) adapter.getItem(cmi.position));

		item.setOnMenuItemClickListener(item1 -> deleteProtocol(item1));

	}

	/**
	 * The position comes from the item's menu info; after removal the list is rebuilt from the
	 * store.
	 */
	private boolean deleteProtocol(MenuItem item) {
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String name = (String) adapter.getItem(cmi.position);
		protocolStore.remove(name);

		reloadProtocols();
		return true;
	}

	private void onProtocolItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = (String) adapter.getItem(position);
		finishWithProtocol(name);
	}

	private void onSaveClicked(EditText edit, View view) {
		// Sends the name as typed, whether it is new or matches an existing entry.
		String name = edit.getText().toString();
		finishWithProtocol(name);
	}

	private void onCancelClicked(View view) {
		getDialog().dismiss();
	}

	private void finishWithProtocol(String name) {
		Intent intent = new Intent();
		intent.putExtra("PROTOCOL_NAME", name);
		sendResult(Activity.RESULT_OK, intent);
		getDialog().dismiss();
	}

	/**
	 * Replaces the list with the store's keys in natural String order, then notifies the adapter.
	 */
	private void reloadProtocols() {
		protocolNames.clear();
		protocolNames.addAll(protocolStore.loadMap().keySet());
		Collections.sort(protocolNames);
		adapter.notifyDataSetChanged();
	}

}
