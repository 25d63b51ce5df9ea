/*
 * Callbacks for location updates: new locations, status changes, SDK errors, exceptions, and the
 * start and stop of a location request.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;

public interface LocationUpdatesListener {
    void onLocationChanged(Location location);
    void onStatusChanged(LocationStatus status);
    void onError(Error error);
    void onException(Exception exception);
    void onRequestStarted(LocationRequest request);
    void onRequestStopped(LocationRequest request);
}
