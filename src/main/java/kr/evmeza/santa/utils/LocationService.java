/*
 * Returns the freshest cached location without asking for a new fix. It asks the gps provider only
 * when fine location is granted, and the network provider when fine or coarse location is granted.
 * It then keeps whichever fix has the later timestamp.
 */
package kr.evmeza.santa.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.Nullable;

public class LocationService {
    /**
     * The newest fix that the gps or network provider holds, or null without a location permission.
     */
    @Nullable
    public static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // If the system gives no location service, the method returns null at once.
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        // Gps needs fine location, but network accepts either permission, so a coarse-only app
        // still gets a network fix.
        if (isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            best = newer(best, lastKnown(locationManager, LocationManager.GPS_PROVIDER));
        }
        if (isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            best = newer(best, lastKnown(locationManager, LocationManager.NETWORK_PROVIDER));
        }
        return best;
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A provider the device doesn't have, or a permission refused at call time, yields null
     * instead of an exception.
     */
    private static Location lastKnown(LocationManager locationManager, String provider) {
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Either argument may be null. When both times are equal, the first argument wins; for
     * example, gps and network both at time 1000 keeps the gps fix.
     */
    private static Location newer(Location a, Location b) {
        if (a == null) return b;
        if (b == null) return a;
        return b.getTime() > a.getTime() ? b : a;
    }
}
