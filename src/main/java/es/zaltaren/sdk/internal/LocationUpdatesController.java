/*
 * Manages the upload of realtime locations for one session through a LocationUploader. start(),
 * which does nothing for NEVER, sets up a connectivity receiver, configures and activates the
 * uploader, adds it to the shared UploaderRegistry and schedules an upload. stop() undoes these
 * steps and drops all queued data. While running, connectivity callbacks switch the uploader's
 * connected flag, and each reported location is handed to the uploader's executor.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.location.Location;

public class LocationUpdatesController extends RealtimeUpdates {
    public ConnectivityReceiver connectivityReceiver;
    public long sessionId;
    /**
     * report() forwards locations only while enabled is true and paused is false.
     */
    public boolean paused = false;
    public boolean enabled = true;
    public LocationUploader engine;

    @Override
    public void onDisconnected() {
        this.engine.connected = false;
    }

    @Override
    public void onConnected() {
        this.engine.connected = true;
    }

    public LocationUpdatesController(LocationUploader engine) {
        this.engine = engine;
    }

    @Override
    public synchronized void stop() {
        ConnectivityReceiver connectivityReceiver = this.connectivityReceiver;
        if (connectivityReceiver != null) {
            connectivityReceiver.listeners.remove(this);
        }
        LocationUploader uploader = this.engine;
        if (uploader != null) {
            synchronized (uploader) {
                uploader.stop();
                UploaderRegistry registry = UploaderRegistry.INSTANCE;
                synchronized (registry) {
                    registry.uploaders.remove(uploader);
                }
                uploader.pendingLocations.clear();
                uploader.queuedLocations.clear();
                // Both queues are cleared and the pending upload callback is removed, so nothing
                // from this session is uploaded after stop.
                uploader.handler.removeCallbacks(uploader.uploadRunnable);
            }
        }
    }

    @Override
    public synchronized void onRealtimeUpdateIntervalChanged(LocationRequest.RealtimeUpdateInterval realtimeUpdateInterval) {
        LocationUploader uploader = this.engine;
        synchronized (uploader) {
            // The upload is rescheduled only when the interval actually changes, so calling this
            // again with the same value has no effect.
            if (uploader.updateInterval != realtimeUpdateInterval) {
                uploader.updateInterval = realtimeUpdateInterval;
                uploader.scheduleUpload();
            }
        }
    }

    @Override
    public synchronized void start(LocationRequest.RealtimeUpdateInterval realtimeUpdateInterval, Context context) {
        // For NEVER, no receiver is created and the uploader is left inactive.
        if (realtimeUpdateInterval.equals(LocationRequest.RealtimeUpdateInterval.NEVER)) {
            return;
        }
        this.connectivityReceiver = new ConnectivityReceiver(context);
        this.connectivityReceiver.listeners.add(this);
        LocationUploader uploader = this.engine;
        // The sessionId field must be set before start(), because its value is copied into the
        // uploader here.
        long id = this.sessionId;
        String currentEmailAccount = ZaltarenSdk.configuration().currentEmailAccount();
        LocationRecordDao locationRecordDao = Dependencies.locationDatabase.locationRecordDao();
        synchronized (uploader) {
            uploader.sessionId = id;
            uploader.emailAccount = currentEmailAccount;
            uploader.locationRecordDao = locationRecordDao;
            uploader.updateInterval = realtimeUpdateInterval;
            uploader.active = true;
            UploaderRegistry registry = UploaderRegistry.INSTANCE;
            synchronized (registry) {
                registry.uploaders.add(uploader);
            }
            uploader.scheduleUpload();
        }
    }

    /**
     * There is no enabled/paused check here, so callers go through report() when they need that
     * gating.
     */
    public final void send(GenericLocation locationResponse) {
        LocationUploader engine = this.engine;
        synchronized (engine) {
            engine.executor.execute(new BeaconLocationReporter(engine, locationResponse));
        }
    }

    @Override
    public synchronized void report(Location location) {
        if (this.enabled && !this.paused) {
            // The location's building identifier is passed along, and the third argument is always
            // null on this path.
            GenericLocation locationResponse = new GenericLocation(location, location.getBuildingIdentifier(), null);
            send(locationResponse);
        }
    }
}
