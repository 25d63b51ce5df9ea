/*
 * Handles the POI list fetched for a power-proximity building and turns it into a positioning
 * start. It keeps only POIs that carry a non-empty "beacon_mac" custom field and fails with error
 * 8005 if none do. After that it requires the building's cached POI JSON file to exist on disk,
 * builds a POWER_PROXIMITY config that points at that file, and starts positioning with dead
 * reckoning turned off. Each failure is routed to the listener through LocationTimer.reportError.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BeaconPoisHandler implements Handler<List<Poi>> {

    public final LocationTimer locator;
    public final LocationListener listener;
    public final LocationRequest request;
    public final long sessionId;
    public final long timeoutMillis;

    public BeaconPoisHandler(LocationTimer locator, LocationListener listener, LocationRequest request, long sessionId, long timeoutMillis) {
        this.locator = locator;
        this.listener = listener;
        this.request = request;
        this.sessionId = sessionId;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void onSuccess(List<Poi> data) {
        // A POI counts only if the key is present and its value is non-null and non-empty. The
        // filtered list is used only for the log count and the emptiness check, because
        // positioning reads the cached file instead.
        List<Poi> beaconsNearPois = new ArrayList<>();
        for (Poi poi : data) {
            if (poi.getCustomFields().containsKey("beacon_mac") && poi.getCustomFields().get("beacon_mac") != null
                    && !poi.getCustomFields().get("beacon_mac").isEmpty()) {
                beaconsNearPois.add(poi);
            }
        }
        IoScope.trackEvent("Got updated beacon_mac list from PoIs, size: " + beaconsNearPois.size(), "time_measurement");
        if (beaconsNearPois.isEmpty()) {
            String message = "The building is not configured correctly";
            int code = 8005;
            Error error = NotificationFactory.createError(code, message);
            LocationTimer.reportError(locator, error, listener);
            return;
        }

        String buildingId = request.getBuildingIdentifier();
        String subResourcePath = "data/points_of_interest.json";
        // This builds the same resource path that BuildingLocationHandler gives to the POI
        // request, so the file looked up below is the one that request fetched.
        String poisPath = NotificationFactory.buildResourcePath(buildingId, subResourcePath);
        String powerProximityCacheId = "";

        // look up the cached POIs file of the building
        ConfigStorageImpl configStorage = (ConfigStorageImpl) Dependencies.configStorage;
        // The storage is prepared before its cache directory is read.
        configStorage.prepare();
        File f = FileUtils.child(configStorage.getCacheDir(), poisPath);
        // The config needs the absolute path of an existing file. A missing file or a directory at
        // that path ends with a generic error, and positioning is not started.
        if (f.isFile()) {
            powerProximityCacheId = f.getAbsolutePath();
        } else {
            Error error = NotificationFactory.genericError();
            LocationTimer.reportError(locator, error, listener);
            return;
        }

        ParcelableConfig parcelableConfig = new ParcelableConfig(powerProximityCacheId, new String[]{}, buildingId, null, PositioningMode.POWER_PROXIMITY);
        // A copy of the incoming request is made with dead reckoning off, and the local variable
        // hides the field of the same name from here on.
        LocationRequest.Builder requestBuilder = new LocationRequest.Builder(request);
        requestBuilder.useDeadReckoning(false);
        LocationRequest request = requestBuilder.build();

        LocationTimer.startPositioning(locator, sessionId, parcelableConfig, timeoutMillis, listener, request);
    }

    @Override
    public void onFailure(Error error) {
        LocationTimer.reportError(locator, error, listener);
    }
}
