/*
 * Registers itself for Android connectivity-change broadcasts as soon as it is constructed. On
 * each broadcast it recomputes connected as "WiFi or mobile data is connected" and calls every
 * registered ConnectivityListener with that state, even when the state has not changed.
 */
package es.zaltaren.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityReceiver extends BroadcastReceiver {
    public List<ConnectivityListener> listeners = new ArrayList<>();
    /**
     * The value starts as true, so the device is treated as connected until the first broadcast
     * says otherwise.
     */
    public boolean connected = true;

    public interface ConnectivityListener {
        void onDisconnected();

        void onConnected();
    }

    /** Told when the device's time settings need the user's attention. */
    public interface Listener {
        void onTimeSettingsChanged();
    }

    public ConnectivityReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registration happens in the constructor, so each new instance is an extra registered
        // receiver on the given context.
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the flag keeps its old value and no listener is called.
        if (cm != null) {
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Only the WiFi and mobile network types are checked; a connection of any other type
            // leaves connected false.
            if ((wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected())) {
                this.connected = true;
            } else {
                this.connected = false;
            }
            for (ConnectivityListener listener : this.listeners) {
                if (this.connected) {
                    listener.onConnected();
                } else {
                    listener.onDisconnected();
                }
            }
        }
    }
}
