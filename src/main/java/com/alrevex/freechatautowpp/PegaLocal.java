/*
 * Reads the device's position for the %lat% and %lon% reply placeholders: the last known fix of
 * an enabled location provider, taken when it is made. Each coordinate is 0.0 when there is no
 * fix, no enabled provider or no location permission. EscutaNotif makes one with new, reads both
 * coordinates and then calls stopSelf.
 */
package com.alrevex.freechatautowpp;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class PegaLocal {

    private LocationManager locationManager;
    private Location local = null;

    public PegaLocal(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                if (local == null) {
                    local = locationManager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public double getLatitude() {
        return local == null ? 0.0 : local.getLatitude();
    }

    public double getLongitude() {
        return local == null ? 0.0 : local.getLongitude();
    }

    /**
     * Ends this instance's use of location: the location manager is let go, and the coordinates
     * already read stay.
     */
    public void stopSelf() {
        locationManager = null;
    }
}
