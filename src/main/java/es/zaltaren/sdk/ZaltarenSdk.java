/*
 * Static front door of the SDK. init hands the application context to Dependencies, and the
 * accessors return the configuration, location and directions services kept there. getDeviceID
 * creates a random id once per installation, stores it in the "zaltaren_sdk" preferences and then
 * keeps it in memory. init has to come first, because the device id reads Dependencies.context.
 */
package es.zaltaren.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.internal.Dependencies;
import es.zaltaren.sdk.location.LocationManager;

import java.security.SecureRandom;

/** Entry point of the SDK: call {@link #init} once with any context before anything else. */
public final class ZaltarenSdk {
    private static Long deviceId;

    private ZaltarenSdk() {
    }

    public static void init(Context context) {
        Dependencies.init(context.getApplicationContext());
    }

    public static Configuration configuration() {
        return Dependencies.configuration;
    }

    public static LocationManager locationManager() {
        return Dependencies.locationManager;
    }

    public static DirectionsManager directionsManager() {
        return Dependencies.directionsRouter;
    }

    /** A random positive number made on first use and kept for this installation. */
    public static synchronized long getDeviceID() {
        // The method is synchronized and caches the id in a field, so within one process the
        // preferences are read at most once and two threads never generate two different ids.
        if (deviceId == null) {
            SharedPreferences prefs = Dependencies.context.getSharedPreferences("zaltaren_sdk", Context.MODE_PRIVATE);
            long id = prefs.getLong("device_id", 0);
            // A stored 0 means the id has not been created yet, which is why a generated id can
            // never be 0.
            if (id == 0) {
                // Masking with Long.MAX_VALUE clears the sign bit, the remainder limits the value
                // to 0..999,999,999,999, and +1 shifts it to 1..1,000,000,000,000. For example, a
                // masked value of 2,000,000,000,005 gives 5 + 1 = 6.
                id = (new SecureRandom().nextLong() & Long.MAX_VALUE) % 1_000_000_000_000L + 1;
                // apply writes in the background. deviceId already holds the value, so later calls
                // in this process do not wait for the write.
                prefs.edit().putLong("device_id", id).apply();
            }
            deviceId = id;
        }
        return deviceId;
    }
}
