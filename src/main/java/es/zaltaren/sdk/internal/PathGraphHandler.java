/*
 * The step after the graph download in directions. It stores the building and path graph on the
 * step's DirectionsRouter, so later requests can use them. Then, only when step.reportFailure is
 * set, it routes the pending request itself. A download failure goes back to the step.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/**
 * Keeps the downloaded building and graph in the router; when the cached data has not answered
 * the request yet, routes it now.
 */
public class PathGraphHandler implements Handler<TextValue> {
    public final DirectionsBuildingHandler step;
    public final Building building;

    public PathGraphHandler(DirectionsBuildingHandler step, Building building) {
        this.step = step;
        this.building = building;
    }

    @Override
    public void onSuccess(TextValue graph) {
        DirectionsRouter router = step.directionsService;
        // The router's state is updated before the flag check, so the graph is cached even when
        // nothing is routed now.
        router.currentBuilding = building;
        router.currentGraph = graph;
        // When reportFailure is false, nothing is routed and the handler is not called from here.
        if (!step.reportFailure) {
            return;
        }
        DirectionsRequest request = step.request;
        // A request with a POI target goes to routeToPoi; any other request goes to calculateRoute
        // with a null final argument.
        if (request.getPoiToIdentifier() != null) {
            router.routeToPoi(request, step.handler, building, graph);
        } else {
            router.calculateRoute(request, step.handler, building, graph, null);
        }
    }

    @Override
    public void onFailure(Error error) {
        // Failures go back to the step, which decides what the caller sees.
        step.onFailure(error);
    }
}
