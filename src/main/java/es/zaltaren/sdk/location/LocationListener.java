/*
 * One method per kind of positioning event: a new Location, a LocationStatus change, or an Error.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.location.Location;

/**
 * Receives the locations, statuses and errors of positioning.
 */
public interface LocationListener {
    void onLocationChanged(Location location);

    void onStatusChanged(LocationStatus status);

    void onError(Error error);
}
