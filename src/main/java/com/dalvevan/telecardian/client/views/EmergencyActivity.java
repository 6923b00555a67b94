/*
 * Drives an emergency screen that joins a connected ECG recorder, the phone's location and quick
 * actions such as calling, sharing and saving an emergency record. A recorder helper bound in
 * onCreate sends state messages to handleMessage, which stores the device model, serial and
 * parameters and refreshes the device panel through updateDeviceInfo. Location comes from cached
 * fixes and live updates, and every fix passes through updateLocation, which keeps it only if it
 * is under ten minutes old and then geocodes it off the UI thread. The saved location gates the
 * save and share options, whose choice arrives in onDialogItemClick. Location updates and the
 * recorder client are registered in onStart and released in onStop, and the service binding is
 * paired between onCreate and onDestroy.
 */
package com.dalvevan.telecardian.client.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.emergency.edit.EditInfoActivity;
import com.android.emergency.view.ViewContactsActivity;
import com.android.emergency.view.ViewDoctorActivity;
import com.android.emergency.view.ViewInfoActivity;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter;
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper;
import com.dalvevan.telecardian.client.controllers.service.RecorderServiceHelper;
import com.dalvevan.telecardian.client.controllers.service.UploadService;
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate;
import com.dalvevan.telecardian.client.models.Cable;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.SimpleLocationInfo;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.SerializableClass;
import com.dalvevan.utils.BestLocationListener;
import com.dalvevan.utils.FileUtils;

import dialogs.ListDialog;
import dialogs.ListItem;
import data.PatientInfoRepository;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EmergencyActivity extends BaseActivity implements ListDialog.OnItemClickListener, DeviceServiceHelper.HelperCallback {

    private static final String TAG = EmergencyActivity.class.getSimpleName();
    /**
     * Passed to the RecorderServiceHelper constructor in onCreate.
     */
    private final int recorderMode = 0;

    private RecorderServiceHelper recorderHelper;

    /**
     * Client identity handed to the recorder helper in onStart and onStop; it is kept across
     * recreation through the saved instance state.
     */
    private Serializable connectClient;
    /**
     * -1 means no recorder state has arrived yet; handleMessage overwrites it with the reported
     * CONNECT_STATE.
     */
    private int connectState = -1;
    private String deviceModel;
    private String deviceSerial;
    private Parameters parameters;
    /**
     * Cleared after the first state message of any kind, so resetRecorder can run at most once per
     * activity instance.
     */
    private boolean initialConnect = true;

    private TextView validDateView;
    private ImageView providerIcon;
    private TextView coordinatesView;
    private TextView addressView;
    private TextView detailsView;
    private TextView warningView;
    private TextView phoneView;
    /**
     * Last fix accepted by updateLocation; while it is null the save and share options are
     * refused.
     */
    private Location location;

    /**
     * Geocoded address text, or raw "lat, lon" if geocoding found nothing; it is placed before the
     * map link in the shared text.
     */
    private String address;

    /**
     * Receives live updates registered in requestLastLocation and fetchLocation and forwards each
     * chosen fix to updateLocation; onStop removes it.
     */
    private final BestLocationListener locationListener =
            new BestLocationListener(new BestLocationListener.LocationCallback() {
                @Override
                public void onBestLocation(Location location) {
                    updateLocation(location);
                }
            });

    /**
     * Rounds each coordinate to whole arc seconds, then splits them into degrees, minutes and
     * seconds. For 48.8584: 175890 s, giving 48°, remainder 3090 = 51' 30", so 48°51'30"N. For
     * -33.8688: -121928 s; integer division truncates toward zero to -33, the remainder -3128 is
     * made positive, giving 52' 8". The sign is dropped from the degrees and shown as S or W
     * instead, which also works when degrees are 0, e.g. -0.5 becomes 0°30'0"S.
     */
    public static String formatCoordinates(double latitude, double longitude) {
        String result;

        try {
            int seconds;
            int lat_deg, lat_min, lat_sec;
            int lon_deg, lon_min, lon_sec;
            seconds = (int) Math.round(latitude * 3600);
            lat_deg = seconds / 3600;
            seconds = Math.abs(seconds % 3600);
            lat_min = seconds / 60;
            lat_sec = seconds % 60;

            seconds = (int) Math.round(longitude * 3600);
            lon_deg = seconds / 3600;
            seconds = Math.abs(seconds % 3600);
            lon_min = seconds / 60;
            lon_sec = seconds % 60;

            String lat_dir = latitude < 0 ? "S" : "N";
            String lon_dir = longitude < 0 ? "W" : "E";
            result = Math.abs(lat_deg) + "°" + lat_min + "'" + lat_sec + "\"" + lat_dir + " " +
                    Math.abs(lon_deg) + "°" + lon_min + "'" + lon_sec + "\"" + lon_dir;
        } catch (Exception e) {
            // Fallback shows signed decimal degrees with five decimals, using Locale.ROOT so the
            // decimal point is always a dot.
            result = String.format(Locale.ROOT, "%8.5f", latitude) + "  " + String.format(Locale.ROOT, "%8.5f", longitude);
        }
        return result;    // 8.5= 1.1 m
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts the system
     * request and returns false, and the answer comes back later in onRequestPermissionsResult
     * with the same code.
     */
    private static boolean requestPermissionIfNeeded(Activity activity, String permission, int code) {
        int permissionState = ContextCompat.checkSelfPermission(activity, permission);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
        }
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Success of the location settings check started in fetchLocation; it reads the cached fix and
     * registers live updates.
     */
    private void onLocationResult(LocationSettingsResponse locationSettingsResponse) {
        requestLastLocation();
    }

    /**
     * Only resolvable settings failures show the system dialog; any other failure is dropped and
     * location stays as it is.
     */
    private void handleLocationError(@NonNull Exception e) {
        if (e instanceof ResolvableApiException) {
            // Location settings are not satisfied, but this can be fixed
            // by showing the user a dialog.
            try {
                // Show the dialog by calling startResolutionForResult(),
                // and check the result in onActivityResult().
                ResolvableApiException resolvable = (ResolvableApiException) e;
                // Request code 2 is the one that onActivityResult handles, calling
                // requestLastLocation on RESULT_OK.
                resolvable.startResolutionForResult(EmergencyActivity.this,
                        2);
            } catch (IntentSender.SendIntentException sendEx) {
                // Ignore the error.
            }
        }
    }

    private void openInfo(View v) {
        Intent i = new Intent(this, ViewInfoActivity.class);
        startActivity(i);
    }

    private void openDoctor(View v) {
        Intent i = new Intent(this, ViewDoctorActivity.class);
        startActivity(i);
    }

    /**
     * With CALL_PHONE granted the call is placed at once; without it the dialer opens with the
     * number filled in, so the user still has to press call.
     */
    private void callPhone(String number, View v) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        }
    }

    private void openContacts(View v) {
        Intent intent = new Intent(this, ViewContactsActivity.class);
        startActivity(intent);
    }

    private void openRecords(View v) {
        Intent intent = new Intent(this, RecViewActivity.class);
        // MODE 3 is read by RecViewActivity.
        intent.putExtra("MODE", 3);
        startActivity(intent);
    }

    private void openRecorderPay(View v) {
        Intent intent = new Intent(this, RecorderPayActivity.class);
        // Model and serial may still be null here if no recorder state has arrived, but the button
        // stays disabled until updateDeviceInfo sees a model.
        intent.putExtra("MODEL", deviceModel);
        intent.putExtra("SERIAL_NO", deviceSerial);
        startActivity(intent);
    }

    /**
     * Save and share both need a fix, so the action dialog only opens once updateLocation has
     * accepted a location; the chosen item comes back in onDialogItemClick.
     */
    private void showOptions(View v) {
        if (this.location != null) {
            new ListDialog.Builder()
                    .setMenuRes(R.menu.dialog_actions_send_ecg)
                    .show(this.getSupportFragmentManager(), "options");
        } else {
            Toast.makeText(this, R.string.msg_location_not_available, Toast.LENGTH_LONG).show();
        }
    }

    private void resetRecorder() {
        // Called from handleMessage only on the first state message, and only when that state is
        // 0.
        recorderHelper.connectAddressService(null);
    }

    /**
     * Does nothing without fine location permission, so it relies on the request made in onStart.
     */
    private void requestLastLocation() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            LocationManager locationManager =
                    (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Define the criteria how to select the location provider (choose fine accuracy).
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Get the last known location of the best provider for the defined criteria.
            String bestProvider = locationManager.getBestProvider(criteria, false);
            Location location = locationManager.getLastKnownLocation(bestProvider);

            // Fall back to the network provider if the location is missing or outdated.
            if (location == null ||
                    Calendar.getInstance().getTimeInMillis() - location.getTime() > 600000L) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            updateLocation(location);
            // Live updates from the chosen provider every 10 s or 100 m, delivered on the calling
            // thread's looper to locationListener; onStop removes them.
            locationManager.requestLocationUpdates(bestProvider, 10000, 100, locationListener, Looper.myLooper());
        }
    }

    /**
     * Builds a bitmask: Telecardian 1, Google Drive 2, email 4, so Telecardian plus email gives 5.
     * With no target selected no service starts; otherwise UploadService gets the mask, the
     * address and a one-element array of record ids.
     */
    private void startUpload(long recordId, boolean sendTelecardian, boolean sendEmail, boolean sendGDrive, String sendAddress) {
        int sendType = 0;
        if (sendEmail) sendType |= 4;
        if (sendTelecardian) sendType |= 1;
        if (sendGDrive) sendType |= 2;

        if (sendType == 0) return;

        Intent intent = new Intent(EmergencyActivity.this, UploadService.class);
        intent.putExtra("SEND_TYPE", sendType);
        intent.putExtra("SEND_ADDRESS", sendAddress);
        intent.putExtra("UPLOAD_RECS", new long[]{recordId});
        startService(intent);
    }

    /**
     * Null fixes and fixes older than ten minutes are ignored, leaving the previous location and
     * its display unchanged.
     */
    private void updateLocation(Location newLocation) {
        if (newLocation == null) return;

        if (Calendar.getInstance().getTimeInMillis() - newLocation.getTime() > 600000L)
            return;

        location = newLocation;
        // Shows a GPS icon only for the GPS provider; every other provider, including fused, gets
        // the network icon.
        providerIcon.setImageResource(newLocation.getProvider().equals(LocationManager.GPS_PROVIDER) ?
                R.drawable.ic_location_signal_gps : R.drawable.ic_location_signal_network);

        String text = formatCoordinates(newLocation.getLatitude(), newLocation.getLongitude());
        coordinatesView.setText(text);

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // Geocoding blocks on the network, so it runs on its own thread and the address is shown
        // on the UI thread.
        new Thread(() -> {
            List<Address> addresses = null;
            try {
                // Asks for at most one address; an IOException leaves the list null, and that is
                // handled like an empty result.
                addresses = geocoder.getFromLocation(newLocation.getLatitude(), newLocation.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            List<Address> found = addresses;
            // Views and the address field are only touched on the UI thread.
            runOnUiThread(() -> {
                if (found != null && found.size() > 0) {
                    Address address = found.get(0);
                    List<String> addressFragments = new ArrayList<String>();
                    // Address line indices run from 0 up to and including getMaxAddressLineIndex,
                    // so the loop uses <=.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                        addressFragments.add(address.getAddressLine(i));
                    String separator = System.getProperty("line.separator");
                    // Falls back to "\n" when the line.separator property is unset.
                    this.address = TextUtils.join(separator == null ? "\n" : separator, addressFragments);
                    addressView.setText(this.address);
                } else {
                    // Display the new location details
                    String coordinates = newLocation.getLatitude() + ", " + newLocation.getLongitude();
                    this.address = coordinates;
                    addressView.setText(coordinates);
                }
            });
        }).start();
    }

    @Override
    public void onDialogItemClick(String tag, ListItem item) {
        // Saving needs a fix; the recorded location is written into the record's additional info.
        if (item.getItemId() == R.id.action_save_gallery) {
            if (this.location == null) return;

            try {
                // Writes an emergency record file with a unique .bse name at a created document
                // URI, fills in device, patient, time and location, then imports it into the local
                // archive and sends it to the upload targets chosen in preferences.
                String fileName = AppUtils.generateUniqueName(".bse");
                Uri documentUri = AppUtils.createDocumentUri(this, fileName);
                BseRecordFile recParts = new BseRecordFile(
                        this,
                        documentUri.toString(),
                        65280);

                recParts.getAdditionalInfo().setRecorderModel(deviceModel);
                recParts.getAdditionalInfo().setRecorderSerialNo(deviceSerial);
                // The record id is the current time in milliseconds.
                recParts.getAdditionalInfo().setRecordId(System.currentTimeMillis());
                recParts.setPatientInfo(PatientInfoRepository.load(this));

                if (this.location != null)
                    recParts.getAdditionalInfo().setLocation(new SimpleLocationInfo(this.location));

                recParts.getAdditionalInfo().setRecordPriority(80);
                recParts.setRecordTime(Calendar.getInstance().getTime());
                // The file is flushed before it is inserted into the archive and closed only after
                // the insert.
                recParts.flush();

                long recordId = ArchiveImporter.insertRecord(this, recParts, true);

                recParts.close();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // Each upload target defaults to off, so with no preferences set startUpload
                // returns without sending.
                boolean emergencySendTelecardian = sp.getBoolean("emergency_send_telecardian", false);
                boolean emergencySendMail = sp.getBoolean("emergency_send_email", false);
                boolean emergencySendGDrive = sp.getBoolean("emergency_send_google_drive", false);
                String emergencyDoctorEmail = sp.getString("emergency_doctor_email", "");

                startUpload(
                        recordId,
                        emergencySendTelecardian,
                        emergencySendMail,
                        emergencySendGDrive,
                        emergencyDoctorEmail
                );
            } catch (Exception e) {
                // Any failure while writing or importing also skips the upload, and is shown.
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.record_file_create_error_pattern, e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
            }

        } else if (item.getItemId() == R.id.action_share) {
            if (this.location == null) return;

            // Builds the share text as the address followed by a Google Maps search link with the
            // raw coordinates.
            String bodyText = String.format(Locale.ROOT, "%s https://www.google.com/maps/search/?api=1&query=%s,%s",
                    this.address,
                    this.location.getLatitude(),
                    this.location.getLongitude());
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_telecardian_subject_emergency));
            sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
            // A chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.msg_share_ecg)));
        }
    }

    /**
     * Unlike requestLastLocation, this asks for live network updates (10 s or 1000 m) only when
     * both cached fixes are missing or older than ten minutes.
     */
    protected void fetchLocation() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            String bestProvider = locationManager.getBestProvider(criteria, false);
            Location location = locationManager.getLastKnownLocation(bestProvider);

            if (location == null
                    || Calendar.getInstance().getTimeInMillis() - location.getTime() > 600000L) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (location == null
                        || Calendar.getInstance().getTimeInMillis() - location.getTime() > 600000L) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1000, locationListener, Looper.myLooper());
                }
            }
            updateLocation(location);
        }

        // Runs even without location permission: it checks that high-accuracy location is enabled.
        // Success goes to onLocationResult and failure to handleLocationError, both tied to this
        // activity's lifecycle.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(this);

        Task<LocationSettingsResponse> task =
                client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, this::onLocationResult)
                .addOnFailureListener(this, this::handleLocationError);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only message code 570 is handled; false tells the caller it was not consumed.
        if (msg.what == 570) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                if (bundle.containsKey("CONNECT_STATE")) {
                    // Model and serial are replaced together with the state, so they become null
                    // if the message has no values for them.
                    connectState = bundle.getInt("CONNECT_STATE");
                    deviceModel = bundle.getString("DEVICE_MODEL");
                    deviceSerial = bundle.getString("DEVICE_SERIAL");
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + connectState);

                    switch (connectState) {
                        case 7:
                            Log.e(TAG, "CONNECT_STATE_DEVICE_UPDATE");
                            break;
                        case 0:
                            // State 0 drops the stored parameters, so the cable no longer appears
                            // in the details.
                            parameters = null;
                            if (initialConnect) resetRecorder();
                            break;
                    }
                    initialConnect = false;
                }
                // Parameters may arrive with or without a state change and replace any earlier
                // ones.
                if (bundle.containsKey("PARAMETERS"))
                    parameters = (Parameters) bundle.getSerializable("PARAMETERS");

                updateDeviceInfo();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing until a recorder has reported a model; after that it enables the buy button and
     * rebuilds the details, valid date and warning text.
     */
    protected void updateDeviceInfo() {
        if (!TextUtils.isEmpty(deviceModel)) {
            findViewById(R.id.emergency_buy_recorder).setEnabled(true);
            List<String> config = new ArrayList<>();
            // Details are joined with commas, e.g. "Model X, serial, cable, record length"; the
            // cable appears only when the cable code maps to a known Cable.
            config.add(String.format("%s %s", getString(R.string.title_model), deviceModel));
            config.add(deviceSerial);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            // Parameters are available only if emergency recorder is connected
            if (parameters != null &&
                    parameters.ecgConfiguration != null) {
                Cable cable = Cable.CABLES_MAP.get(parameters.ecgConfiguration.cableCode);
                if (cable != null) config.add(cable.toString());
            }
            // Record length preference, falling back to the integer resource default.
            int len = sp.getInt("emergency_inv_length", getResources().getInteger(R.integer.default_emergency_inv_length));

            config.add(getString(R.string.msg_ecg_record_length, String.valueOf(len)));
            detailsView.setText(TextUtils.join(", ", config));

            String s = String.format(Locale.ROOT, "%s: %s", getString(R.string.title_valid_until),
                    DeviceValidDate.getValidDateMessage(this, deviceModel, deviceSerial));
            validDateView.setText(s);

            // The warning view is hidden only for validity 1; its text is set in either case.
            if (DeviceValidDate.getDeviceValidStatus(this, deviceModel, deviceSerial).validity == 1)
                warningView.setVisibility(View.GONE);

            String wt = getString(R.string.mes_emergency_store_days,
                    FileUtils.formatInt(AppUtils.countExpiredEmergencyRecords(this)));
            warningView.setText(wt);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 2, from the location settings dialog, is handled; a cancelled dialog
        // does nothing.
        switch (requestCode) {
            case 2:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        requestLastLocation();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency);

        // Screens smaller than the large size bucket are locked to portrait.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A fresh activity gets a new client object; a recreated one restores the object saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            this.connectClient = new SerializableClass();
        } else {
            this.connectClient = savedInstanceState.getSerializable("connect_client");
        }

        recorderHelper = new RecorderServiceHelper(this, recorderMode, this);
        // The binding made here is released in onDestroy.
        recorderHelper.bindDeviceService();
        // Asks the helper for the current state only when none is known yet; the answer comes
        // through handleMessage.
        if (connectState == -1)
            recorderHelper.getCommunicatorManagerState();

        // set up info button
        View button = findViewById(R.id.emergency_btn_info);
        button.setOnClickListener(v -> this.openInfo(v));

        // set up doctor menu button
        button = findViewById(R.id.emergency_btn_doctor);
        button.setOnClickListener(v -> this.openDoctor(v));

        // set up call menu button
        button = findViewById(R.id.emergency_btn_call);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String phoneNumber = sp.getString("emergency_telephone_number", "");
        phoneView = findViewById(R.id.emergency_number_input);
        // The call action is wired only if a number is stored when the activity is created; a
        // number added later shows in phoneView after onStart but has no listener until
        // recreation.
        if (!TextUtils.isEmpty(phoneNumber))
            button.setOnClickListener(v -> this.callPhone(phoneNumber, v));

        // set up contacts menu button
        button = findViewById(R.id.emergency_btn_contacts);
        button.setOnClickListener(v -> this.openContacts(v));

        // set up emergency records menu button
        button = findViewById(R.id.mainmenu_btn_records);
        button.setOnClickListener(v -> this.openRecords(v));

        // set up location
        providerIcon = findViewById(R.id.emergency_location_provider_icon);
        coordinatesView = findViewById(R.id.emergency_location_coordinates);
        addressView = findViewById(R.id.emergency_location_address);

        // set up device information, warning and buy record button
        validDateView = findViewById(R.id.emergency_device_valid_date);
        warningView = findViewById(R.id.emergency_records_store_days);
        button = findViewById(R.id.emergency_buy_recorder);
        button.setOnClickListener(v -> this.openRecorderPay(v));
        // Enabled once a recorder has reported its model (updateDeviceInfo).
        button.setEnabled(false);

        // set up save and share button
        button = findViewById(R.id.emergency_btn_send);
        button.setOnClickListener(v -> this.showOptions(v));

        // set up recorder parameters
        detailsView = findViewById(R.id.emergency_device_details);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_emergency, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        recorderHelper.unbindDeviceService();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the info editor with HIDE_ADD_SHORTCUT set.
        if (id == R.id.action_custom_settings) {
            Intent mainIntent = new Intent(EmergencyActivity.this, EditInfoActivity.class);
            mainIntent.putExtra("HIDE_ADD_SHORTCUT", true);
            EmergencyActivity.this.startActivity(mainIntent);
            return true;
        } else if (id == R.id.action_choose_theme) {
            AppUtils.showThemeDialog(this);
            return true;
        } else if (id == R.id.action_help) {
            // After opening the help page, the item is still passed to the superclass.
            Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
            startActivity(helpIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the fine location request made in onStart; an empty result means the
            // request was cancelled.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchLocation();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the key that onCreate reads back.
        outState.putSerializable("connect_client", connectClient);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start reconnects the client that onStop disconnects.
        recorderHelper.connectClient(connectClient);
        // Fetches location now when permission is already held; otherwise it runs after the grant,
        // through onRequestPermissionsResult.
        if (requestPermissionIfNeeded(this, Manifest.permission.ACCESS_FINE_LOCATION, 1))
            fetchLocation();

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String phoneNumber = sp.getString("emergency_telephone_number", "");
        // Refreshed on every start so a number changed in settings shows right away.
        phoneView.setText(phoneNumber);

        updateDeviceInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removing the listener stops both the best-provider and network updates registered in
        // requestLastLocation and fetchLocation.
        recorderHelper.disconnectClient(connectClient);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
    }
}
