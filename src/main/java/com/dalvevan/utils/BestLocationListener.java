/*
 * Keeps the most suitable location fix seen so far and passes each fix that replaces it to a
 * callback. The platform delivers fixes to onLocationChanged, which forwards them to
 * onNewLocation. isBetterLocation compares a fix with the stored one by age, then accuracy, then
 * provider, and only a fix that wins is stored and reported. The stored fix is the only state, so
 * the first fix always wins.
 */
package com.dalvevan.utils;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class BestLocationListener implements LocationListener {

    private Location bestLocation;
    private LocationCallback callback;

    abstract public static class LocationCallback {
        abstract public void onBestLocation(Location location);
    }

    public BestLocationListener(LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * Example: a fix 30 s newer with accuracy 50 against a stored 20 gives accuracyDelta 30. It is
     * less accurate but not by more than 200, so it wins only when both fixes come from the same
     * provider.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        if (location == null) {
            return false;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Two minutes in milliseconds; beyond this gap, age alone decides whatever the accuracy.
        boolean isSignificantlyNewer = timeDelta > 120000;
        boolean isSignificantlyOlder = timeDelta < -120000;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }
        // A smaller accuracy value is better. The int cast truncates, so 10.7 against 10.2 gives 0
        // and the two count as equally accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        }
        if (isNewer && !isLessAccurate) {
            return true;
        }
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public void onNewLocation(Location location) {
        if (isBetterLocation(location, bestLocation)) {
            bestLocation = location;
            callback.onBestLocation(location);
        }
    }

    public void onLocationChanged(Location location) {
        onNewLocation(location);
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
