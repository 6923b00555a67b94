package com.dalvevan.telecardian.client.views;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalvevan.telecardian.client.R;

/**
 * Shows one marker at the "LATITUDE"/"LONGITUDE" extras. If the intent has no extras, the marker
 * sits at 0,0.
 */
public class MapsMarkerActivity extends BaseActivity implements OnMapReadyCallback {

    private double latitude;
    private double longitude;

    /**
     * Zoom level 15, with a 2000 ms animation.
     */
    private void configureCamera(GoogleMap map, LatLng latLng) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        map.animateCamera(CameraUpdateFactory.zoomIn());
        map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLng where = new LatLng(latitude, longitude);
        map.addMarker(new MarkerOptions().position(where));
        configureCamera(map, where);
        map.getUiSettings().setMapToolbarEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        if (extra != null){
            latitude = extra.getDouble("LATITUDE");
            longitude = extra.getDouble("LONGITUDE");
        }
        setContentView(R.layout.map_marker_activity);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_marker_fragment);
        // onMapReady runs later, after latitude and longitude have been read above.
        mapFragment.getMapAsync(MapsMarkerActivity.this);
    }

}
