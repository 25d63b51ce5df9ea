/*
 * Computes indoor routes for DirectionsRequest values. requestDirections validates the request and
 * reports an IllegalArgumentException as a ROUTE-domain failure. If the cached currentBuilding
 * matches the origin's building, it routes at once from currentBuilding and currentGraph, either
 * directly or through routeToPoi, which first resolves a POI to its position. After that, every
 * valid request fetches the building list through a DirectionsBuildingHandler that is told whether
 * the building must still be downloaded. calculateRoute turns the graph into steps and
 * restrictions, builds indications against a floor-to-level map and delivers the Route, and every
 * outcome reaches the handler through posts to Dependencies.mainHandler.
 */
package es.zaltaren.sdk.internal;

import androidx.collection.ArrayMap;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.utils.Handler;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class DirectionsRouter implements DirectionsManager {

    public final MapDataApi dataSource;
    /**
     * currentBuilding and currentGraph are read together as a cache; when currentBuilding matches
     * the request's origin building, routing starts without waiting for the fetch.
     */
    public Building currentBuilding;
    public TextValue currentGraph;

    public DirectionsRouter(MapDataApi dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public boolean requestDirections(final DirectionsRequest request,
                                     final Handler<Route> handler) throws IllegalArgumentException {

        // A validation failure is reported through the handler with code 3031 in the ROUTE domain,
        // and the method returns false instead of letting the exception propagate.
        try{
            validateRequest(request);
        }catch (IllegalArgumentException e){
            ErrorInfo.Builder builder = new ErrorInfo.Builder();
            builder.code = 3031;
            builder.message = e.getMessage();
            builder.domain = Error.Domain.ROUTE;
            notifyFailure(handler, new ErrorInfo(builder));
            return false;
        }

        // For example, an origin in building B1 with currentBuilding B1 routes now and sets the
        // flag to false. An origin in B2 leaves the flag true for DirectionsBuildingHandler.
        boolean mustDownloadBuilding = true;
        if (currentBuilding != null && request.getFrom().getBuildingIdentifier().equals(
                currentBuilding.getIdentifier())) {
            mustDownloadBuilding = false;
            // A POI identifier takes precedence over the destination point, because routeToPoi
            // replaces the destination with the POI's position before calculating.
            if (request.getPoiToIdentifier() != null) {
                routeToPoi(request, handler, currentBuilding, currentGraph);
            } else {
                calculateRoute(request, handler, currentBuilding, currentGraph, null);
            }
        }

        String buildingIdentifier = request.getFrom().getBuildingIdentifier();
        NetworkOptions networkOptions = new NetworkOptionsImpl.Builder()
                .setPreloadImages(false)
                .build();
        // Runs for every valid request, including those already routed from the cache. The handler
        // receives this router, the building id, the options without image preloading, the
        // download flag and the original request and handler.
        dataSource.fetchBuildingList(networkOptions,
                new DirectionsBuildingHandler(this,
                        buildingIdentifier,
                        networkOptions,
                        mustDownloadBuilding,
                        request,
                        handler));

        return true;
    }

    /**
     * Checks run in order, and the first failing rule throws. Example: to null with poiTo ""
     * passes the second check because poiTo is non-null, then fails as empty. The indoor and
     * same-building checks on the destination apply only when to is present, so pure POI requests
     * skip them.
     */
    public void validateRequest(DirectionsRequest request) throws IllegalArgumentException {

        if(request == null){return;}

        Point from = request.getFrom();
        Point to = request.getTo();
        String poiTo = request.getPoiToIdentifier();

        if(from==null){
            throw new IllegalArgumentException("request.getFrom() was null");
        }
        else if(to==null && poiTo == null){
            throw new IllegalArgumentException("request.getTo() was null");
        }
        else if(poiTo != null && poiTo.equals("")){
            throw new IllegalArgumentException("request.getPoiTo() was empty");
        }
        else if(from.isOutdoor()) {
            throw new IllegalArgumentException("request.getFrom() was not indoor");
        }
        else if(to != null && to.isOutdoor()){
            throw new IllegalArgumentException("request.getTo() was not indoor");
        }
        else if(to != null && !from.getBuildingIdentifier().equals(to.getBuildingIdentifier())) {
            throw new IllegalArgumentException("request.getFrom() and request.getTo() are in different buildings. Routing between different buildings is not supported yet");
        }
    }

    /**
     * Posting to Dependencies.mainHandler runs the callback on that handler's thread rather than
     * the caller's, so even a validation failure arrives after requestDirections returns.
     */
    public final void notifySuccess(final Handler<Route> handler, final Route route) {
        Dependencies.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess(route);
            }
        });
    }


    public final void notifyFailure(final Handler<Route> handler, final Error error) {
        Dependencies.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(error);
            }
        });
    }

    /**
     * poiResource is null for point routes and is the matched POI when called from routeToPoi; it
     * ends up as the Route's poiTo.
     */
    public final void calculateRoute(final DirectionsRequest request,
                                final Handler<Route> handler,
                                final Building building,
                                final TextValue graph,
                                final Poi poiResource) {
        Map<String, Object> routeData;
        // A missing graph becomes a ROUTE failure with code 3041, and the method returns before
        // any Route is built.
        try {
            RouteGraphBuilder routeBg = new RouteGraphBuilder(building);
            routeData = routeBg.build(graph.value, request);
        } catch (RouteGraphBuilder.NoGraphException e) {
            ErrorInfo.Builder builder = new ErrorInfo.Builder();
            builder.code = 3041;
            builder.message = "There is no graph created in Dashboard";
            builder.domain = Error.Domain.ROUTE;
            notifyFailure(handler, new ErrorInfo(builder));
            return;
        }

        // routeData must hold Lists under "restrictions" and "oldSteps"; because of the casts, a
        // value of another type throws ClassCastException here.
        List restrictions = (List) routeData.get("restrictions");

        List oldSteps = (List) routeData.get("oldSteps");

        System.currentTimeMillis();
        IndicationsBuilder indicationsBuilder = new IndicationsBuilder();
        Collection<Floor> floors = building.floors;

        Angle initialBearing = request.getBearingFrom();
        final List<Indication> indications;
        // Without floors, indications cannot be mapped to levels, so the route is still built with
        // its steps but with an empty indication list.
        if (floors == null) {
            indications = Collections.emptyList();
        } else {
            indications = indicationsBuilder.build(oldSteps, getMapByFloors(floors), initialBearing);
        }

        for (Indication indication : indications) {
        }

        System.currentTimeMillis();
        final Route route = new Route.Builder()
                .request(request)
                .steps(oldSteps)
                .indications(indications)
                .building(building)
                .buildingFloors(building.floors)
                .restrictions(restrictions)
                .poiTo(poiResource)
                .build();

        notifySuccess(handler, route);
    }

    /**
     * Maps each floor identifier to its level. For example, F1 at level 0 and F2 at level 1 give
     * {F1=0, F2=1}; if an identifier repeats, the later floor's level overwrites the earlier one.
     */
    private Map<String, Integer> getMapByFloors(Collection<Floor> floorCollection) {
        ArrayMap<String, Integer> map = new ArrayMap<>(floorCollection.size());
        for (Floor floor : floorCollection) {
            map.put(floor.getIdentifier(), floor.getLevel());
        }
        return map;
    }


    /**
     * Fetches POIs for the building, then rebuilds the request with the first identifier-matching
     * POI's position as the destination and calculates from that.
     */
    public final void routeToPoi(final DirectionsRequest request, final Handler<Route> handler, final Building building, final TextValue graph) {
        NetworkOptions networkOptions = new NetworkOptionsImpl.Builder()
                .setPreloadImages(false)
                .build();

        dataSource.fetchBuildingIndoorPois(building.getIdentifier(), request.getPoiToIdentifier(), networkOptions, new Handler<Collection<Poi>>() {
            @Override
            public void onSuccess(Collection<Poi> pois) {
                for (Poi poi : pois) {
                    if (poi.getIdentifier().equals(request.getPoiToIdentifier())) {
                        DirectionsRequest newRequest = new DirectionsRequest.Builder(request)
                                .to(poi.getPosition())
                                .build();
                        calculateRoute(newRequest, handler, building, graph, poi);
                        return;
                    }
                }

                //could not find poi with requested identifier
                notifyFailure(handler, RouteErrors.poiNotFound());
            }

            // Fetch errors are converted by RouteErrors.fromError before they reach the route
            // handler, so the caller sees a route-level error.
            @Override
            public void onFailure(Error error) {
                notifyFailure(handler, RouteErrors.fromError(error));
            }
        });
    }

}
