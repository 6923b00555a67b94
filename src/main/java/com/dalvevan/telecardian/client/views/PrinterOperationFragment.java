/*
 * Runs the printer panel: the name and label visibility, connection status, validity comment,
 * progress bar and connect button are all redrawn by updateViews from connectState, printerAddress
 * and the validity code PrinterValid has stored. The fragment is the PrinterServiceHelper's
 * callback. Its handleMessage takes the state and device address from 570 messages, fetches the
 * printer status after a connect when the stored code is not 0, and auto-connects once on the
 * first not-connected report. The helper is created in onActivityCreated, bound in onResume and
 * unbound in onDestroyView. A connect tap toggles the link or opens a device picker, and a panel
 * tap opens PrinterInfoActivity or offers the driver download.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper;
import com.dalvevan.telecardian.client.controllers.service.PrinterServiceHelper;
import com.dalvevan.telecardian.client.controllers.telecardian.TelecardianApi;
import com.dalvevan.telecardian.client.controllers.telecardian.PrinterValid;
import com.dalvevan.utils.ProgressCallback;

import java.util.HashSet;

public class PrinterOperationFragment extends Fragment implements DeviceServiceHelper.HelperCallback {

	private PrinterServiceHelper printerHelper;

	private ImageButton connectButton;
	/**
	 * Starts at -1, which matches no named state, so the views show "not connected" until the
	 * service reports.
	 */
	private int connectState = -1;
	private ProgressBar progressBar;
	private int primaryTextColor;
	/**
	 * Cleared after the first state message with a bundle, so an automatic connect is tried at
	 * most once per fragment instance.
	 */
	private boolean pendingAutoConnect = true;
	private String printerAddress;
	private Activity activity;

	public static final String TAG = PrinterOperationFragment.class.getSimpleName();

	/**
	 * Each view is looked up in the activity and may be absent. Connected (5) shows the status in
	 * the primary text colour; connecting (6) and every other state use ecg_color_2. A stored
	 * validity code of 1 also turns the comment ecg_color_2.
	 */
	private void updateViews() {
		if (activity == null || !isAdded())
			return;

		TextView myTextView = activity.findViewById(R.id.name);
		if (myTextView != null) {
			myTextView.setVisibility(hasPrinterAddress() ? View.VISIBLE : View.INVISIBLE);
		}
		myTextView = activity.findViewById(R.id.subtitle);
		if (myTextView != null) {
			myTextView.setVisibility(hasPrinterAddress() ? View.VISIBLE : View.INVISIBLE);
		}
		myTextView = activity.findViewById(R.id.label);
		if (myTextView != null) {
			myTextView.setVisibility(hasPrinterAddress() ? View.GONE : View.VISIBLE);
		}
		// Without an address the status text is left empty.
		String status = "";
		int statusColor = ContextCompat.getColor(activity, R.color.ecg_color_2);
		if (hasPrinterAddress()) {
			switch (connectState) {
				case 5: // connected
					status = getString(R.string.title_connected_to);
					statusColor = primaryTextColor;
					break;
				case 6:
					status = getString(R.string.title_connecting);
					break;
				default:
					status = getString(R.string.title_not_connected);
					break;
			}
		}
		myTextView = activity.findViewById(R.id.status);
		if (myTextView != null) {
			myTextView.setText(status);
			myTextView.setTextColor(statusColor);
		}

		String printerValidityStr = PrinterValid.getValidityText(activity, printerAddress);
		int validityColor = PrinterValid.getValidityCode(activity, printerAddress) != 1 ? primaryTextColor : ContextCompat.getColor(activity, R.color.ecg_color_2);
		myTextView = activity.findViewById(R.id.comment);
		if (myTextView != null) {
			if (hasPrinterAddress()) {
				myTextView.setText(printerValidityStr);
				myTextView.setTextColor(validityColor);
			} else {
				myTextView.setText("");
			}
		}

		// state 2: connecting
		if (progressBar != null) {
			progressBar.setVisibility(connectState == 2 ? View.VISIBLE : View.GONE);
		}
		if (connectButton != null) {
			// In state 2 the button is made invisible rather than removed, so the layout keeps its
			// space while the progress bar stands in for it.
			connectButton.setVisibility(connectState != 2 ? View.VISIBLE : View.INVISIBLE);
			switch (connectState) {
				case 5: // connected
					connectButton.setImageResource(R.drawable.ic_bluetooth_disabled_black_24dp);
					connectButton.setContentDescription(getString(R.string.title_disconnect));
					break;
				case 6:
					connectButton.setImageResource(R.drawable.ic_bluetooth_connecting_black_24dp);
					connectButton.setContentDescription(getString(R.string.title_disconnect));
					break;
				default:
					connectButton.setImageResource(R.drawable.ic_bluetooth_connect);
					connectButton.setContentDescription(getString(R.string.title_connect_text));
					break;
			}
		}
	}

	/**
	 * Any state other than 0 disconnects, including the initial -1 and the connecting states. Only
	 * state 0 connects, passing a null address to the helper.
	 */
	private void toggleConnection() {
		// state 0: not connected
		if (connectState != 0) {
			printerHelper.disconnect();
		} else {
			printerHelper.connectAddressService(null);
		}
	}

	private void openDeviceList() {
		Intent intent = new Intent(activity, DeviceListActivity.class);
		HashSet<Integer> bluetoothClassFilters = new HashSet<>();
		// Bluetooth class of device 0x0680: imaging, printer
		bluetoothClassFilters.add(1664);
		intent.putExtra("bluetooth_class_filter", bluetoothClassFilters);
		// Request code 7 is handled in onActivityResult, which connects to the chosen address.
		startActivityForResult(intent, 7);
	}

	private boolean hasPrinterAddress() {
		return printerAddress != null && !printerAddress.equals("");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The helper and theme colour depend on the host activity; without one the fragment stays
		// uninitialised.
		activity = getActivity();
		if (activity == null)
			return;

		printerHelper = new PrinterServiceHelper(activity, 2, this);

		// Reads the theme's primary text colour, falling back to black, and recycles the
		// TypedArray as the API requires.
		TypedArray a = activity.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		primaryTextColor = a.getColor(0, Color.BLACK);
		a.recycle();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 7:
				if (resultCode == Activity.RESULT_OK) {
					// When DeviceListActivity returns with a device to connect
					Bundle extras = data.getExtras();
					if (extras != null) {
						String address = extras.getString("device_address");
						printerHelper.connectAddressService(address);
					}
				}
				break;
			case 6:
				// 10012 is the result PrinterInfoActivity sets when its close button is pressed.
				if (resultCode == 10012) {
					resetPrinter();
				}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.printer_op_fragment, container,
				false);

		connectButton = (ImageButton) v.findViewById(R.id.connectButton);
		if (connectButton != null) {
			connectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onConnectClick(v);
				}
			});
		} else {
			Log.e(TAG, "mPrinterConnectButton == null");
		}

		ViewGroup printerPanel = (ViewGroup) v.findViewById(R.id.printerPanel);
		printerPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrinterPanelClick(v);
			}
		});
		registerForContextMenu(printerPanel);
		progressBar = (ProgressBar) v.findViewById(R.id.connectProgressBar);
		if (progressBar != null) {
			progressBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStopClick(v);
				}
			});
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		Log.e(TAG, "onDestroyView unbindDeviceService");
		printerHelper.unbindDeviceService();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binds only when not already bound, since onResume can run several times, and then
		// queries the communicator manager state.
		if (!printerHelper.isBound()) {
			printerHelper.bindDeviceService();
			printerHelper.getCommunicatorManagerState();
		}
		updateViews();
	}

	public void setConnectState(int connectState) {
		this.connectState = connectState;
		updateViews();
	}

	private void onConnectClick(View view) {
		// This is the same test as hasPrinterAddress: with a known printer the button toggles the
		// link, otherwise the user picks a device first.
		if (printerAddress != null && !"".equals(printerAddress)) {
			toggleConnection();
		} else {
			openDeviceList();
		}
	}

	private void onPrinterPanelClick(View view) {
		if (!hasPrinterAddress()) {
			new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getString(R.string.msg_install_printer_driver))
					.setPositiveButton(R.string.alert_dialog_yes,
							(dialog, which) -> openDownloadPage(dialog, which))
					.setNegativeButton(android.R.string.no,
							(dialog, which) -> dismissDialog(dialog, which)).show();

			return;
		}
		// Request code 6 is handled in onActivityResult, where result 10012 triggers resetPrinter.
		Intent intent = new Intent(activity.getApplicationContext(), PrinterInfoActivity.class);
		intent.putExtra("PRINTER_ADDRESS", printerAddress);
		startActivityForResult(intent, 6);
	}

	private void openDownloadPage(DialogInterface dialog, int which) {
		dialog.dismiss();
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.url_download_printer_drivers)));
		startActivity(intent);
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * The progress bar doubles as a stop button while connecting.
	 */
	private void onStopClick(View v) {
		printerHelper.disconnect();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves the message unhandled when the isAdded check fails or the code is not
		// recognized.
		if (!isAdded()) return false;
		switch (msg.what) {
			case 570: // communicator state change
				// save the connected device's address
				Bundle b = msg.getData();
				if (b != null) {
					if (b.containsKey("CONNECT_STATE")) {
						// This local shadows the field. setConnectState stores it, so the switch
						// below reads the updated field. If the key is missing, the switch sees
						// the previous state.
						int connectState = b.getInt("CONNECT_STATE");
						printerAddress = b.getString("DEVICE_ADDRESS");

						setConnectState(connectState);
					}

					activity.invalidateOptionsMenu();

					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + connectState);
					// For example, if the first message reports 0 with pendingAutoConnect still
					// true, toggleConnection finds state 0 and calls connectAddressService(null).
					switch (connectState) {
						case 5: // connected
							// A stored code of 0 skips the network lookup; any other code
							// refreshes it.
							if (PrinterValid.getValidityCode(activity, printerAddress) != 0) {
								TelecardianApi.fetchPrinterStatus(printerAddress, new ProgressCallback(activity, null) {
									@Override
									public void onResult(Object o) {
										handleResult((TelecardianApi.PrinterStatusResult) o);
									}

									public void handleResult(TelecardianApi.PrinterStatusResult result) {
										if (result != null) {
											applyStatus(result);
										}
									}
								});

							}
							break;
						case 0: // not connected
							if (pendingAutoConnect) {
								toggleConnection();
							}
							break;
					}
					pendingAutoConnect = false;
				}

				break;
			case 5: { // switched communication service
				// arg1 picks the service name: 1 gives the network name and 2 the Bluetooth name.
				// Any other value produces an empty toast.
				int toId = msg.arg1;
				String toName;
				switch (toId) {
					case 1:
						toName = getString(R.string.network_service_long_name);
						break;

					case 2:
						toName = getString(R.string.bluetooth_service_long_name);
						break;

					default:
						toName = "";
						break;
				}
				Toast.makeText(activity, toName, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				return false;
		}
		return true;
	}

	/**
	 * A -1 status is not saved. The redraw still happens, so the comment shows whatever code is
	 * stored.
	 */
	private void applyStatus(TelecardianApi.PrinterStatusResult result) {
		// -1: status unknown
		if (result.status != -1) {
			PrinterValid.saveValidityCode(activity, printerAddress, result.status);
		}
		updateViews();
	}

	private void resetPrinter() {
		printerHelper.unpairDevice();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.printer_context_menu, menu);

	}
}
