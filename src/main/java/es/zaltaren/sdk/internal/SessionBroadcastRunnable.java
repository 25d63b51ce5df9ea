/*
 * Sends an in-process local broadcast that carries a command code and a session ID to the location
 * service's communication channel.
 */
package es.zaltaren.sdk.internal;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SessionBroadcastRunnable implements Runnable {
    public final LocationServiceClient service;
    public final long sessionId;

    public SessionBroadcastRunnable(LocationServiceClient service, long sessionId) {
        this.service = service;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        Intent intent = new Intent("fromActivityToServiceCommIntent");
        intent.putExtra("action", "ZALTAREN_LOCATION_SERVICE_ACTIONS");
        // The command code is 1, and the sessionId extra tells the service which session the
        // command applies to.
        intent.putExtra("command", 1);
        intent.putExtra("sessionId", sessionId);
        // LocalBroadcastManager delivers the intent only to receivers inside this app process.
        LocalBroadcastManager.getInstance(service.context).sendBroadcast(intent);
    }
}
