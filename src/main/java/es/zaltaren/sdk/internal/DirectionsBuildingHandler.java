/*
 * Continues a directions request once the building list arrives. It finds the building whose
 * identifier equals buildingId and fetches that building's path graph, passing the result to
 * PathGraphHandler with this handler and the building. Failures, including a building that is not
 * found, become route errors for handler only when reportFailure is set.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.util.Iterator;
import java.util.List;

public class DirectionsBuildingHandler implements Handler<List<Building>> {
    public final String buildingId;
    public final NetworkOptions networkOptions;
    public final DirectionsRequest request;
    public final Handler handler;
    /**
     * When false, every failure, including the not-found case, is dropped and handler receives no
     * call.
     */
    public final boolean reportFailure;
    public final DirectionsRouter directionsService;

    public DirectionsBuildingHandler(DirectionsRouter directionsService, String buildingId, NetworkOptions networkOptions, boolean reportFailure, DirectionsRequest request, Handler handler) {
        this.directionsService = directionsService;
        this.buildingId = buildingId;
        this.networkOptions = networkOptions;
        this.reportFailure = reportFailure;
        this.request = request;
        this.handler = handler;
    }

    @Override // es.zaltaren.sdk.utils.Handler
    public void onSuccess(List<Building> list) {
        Building building = null;
        // Linear search: the first element whose identifier equals buildingId wins, and an empty
        // list leaves building null.
        Iterator<Building> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Building next = it.next();
            if (next.getIdentifier().equals(this.buildingId)) {
                building = next;
                break;
            }
        }
        // With no match, nothing is fetched and the request fails as invalid (3031).
        if (building != null) {
            MapDataApi mapDataApi = this.directionsService.dataSource;
            String identifier = building.getIdentifier();
            PathGraphHandler pathGraphHandler = new PathGraphHandler(this, building);
            // The path graph handler is wrapped in CallbackWrapper here, because fetchPathGraph
            // passes its handler on unwrapped.
            mapDataApi.fetchPathGraph(identifier, networkOptions, new CallbackWrapper(mapDataApi, pathGraphHandler));
        } else {
            onFailure(NotificationFactory.createError(3031, "request.getFrom() is in a building that was not found"));
        }
    }

    @Override // es.zaltaren.sdk.utils.Handler
    public void onFailure(Error error) {
        if (this.reportFailure) {
            // The SDK error is converted with RouteErrors.from before the router notifies handler.
            this.directionsService.notifyFailure(this.handler, RouteErrors.from(error));
        }
    }
}
