/*
 * Contract for starting positioning with a LocationRequest and an optional listener, and for
 * stopping it with removeUpdates. Location listeners and geofence listeners are kept apart and are
 * added or removed on their own. Running positioning is changed through updateLocationParameters,
 * whose result arrives on its own listener, and external locations, AR data and ground truth are
 * fed through the last three methods.
 */
package es.zaltaren.sdk.location;

/**
 * Entry point of positioning: start and stop location updates, listen to locations, statuses and
 * geofences, and feed external inputs.
 */
public interface LocationManager {
    void requestLocationUpdates(LocationRequest locationRequest);

    void requestLocationUpdates(LocationRequest locationRequest, LocationListener listener);

    void removeUpdates();

    void removeUpdates(LocationListener listener);

    boolean isRunning();

    LocationRequest getLocationRequest();

    void addLocationListener(LocationListener listener);

    void removeLocationListener(LocationListener listener);

    void removeAllLocationListeners();

    void addGeofenceListener(GeofenceListener listener);

    void setGeofenceListener(GeofenceListener listener);

    void removeGeofenceListener(GeofenceListener listener);

    void removeAllGeofenceListeners();

    void updateLocationParameters(LocationParametersUpdate update, LocationParametersUpdateListener listener);

    void addExternalLocation(ExternalLocation externalLocation);

    void addExternalArData(ExternalArData arData);

    boolean sendGroundTruth(float x, float y, int floorId);
}
