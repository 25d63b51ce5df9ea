/*
 * Asks for a route described by a DirectionsRequest. The Route, or an error, arrives later through
 * the handler.
 */
package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.utils.Handler;

/** Computes routes inside a building. */
public interface DirectionsManager {
    boolean requestDirections(DirectionsRequest request, Handler<Route> handler) throws IllegalArgumentException;
}
