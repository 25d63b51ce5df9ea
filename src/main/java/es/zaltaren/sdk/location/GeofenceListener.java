/*
 * Each call takes a list, so several geofences that change state together can be reported at once.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.model.cartography.Geofence;

import java.util.List;

/**
 * Told when the user's location enters or leaves geofences while positioning.
 */
public interface GeofenceListener {
    void onEnteredGeofences(List<Geofence> geofences);

    void onExitedGeofences(List<Geofence> geofences);
}
