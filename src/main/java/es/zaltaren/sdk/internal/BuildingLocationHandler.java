/*
 * Takes the downloaded building list and prepares positioning for the building named in the
 * request, or reports error 8006 if that building is absent. The request is enlarged with the
 * beacon filters from the building's custom fields, and the matching identifiers are stored on the
 * owner's configHolder. The building's WiFi virtual-MAC setting is written into the shared
 * PositioningConfig. Route points and optional floor-image preloading are then handled.
 * Power-proximity buildings go on to a POI fetch that is finished by BeaconPoisHandler, and every
 * other building starts NORMAL positioning straight from its cached model directory.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.util.BuildingCustomFieldsUtils;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Identifier;

public class BuildingLocationHandler implements Handler<List<Building>> {

    public final LocationTimer owner;
    public final LocationRequest request;
    public final LocationListener listener;
    public final long sessionId;
    public final long timeoutMillis;

    public BuildingLocationHandler(LocationTimer owner, LocationRequest params, LocationListener listener, long sessionId, long timeoutMillis) {
        this.owner = owner;
        this.request = params;
        this.listener = listener;
        this.sessionId = sessionId;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void onSuccess(List<Building> data) {
        Building building = null;
        // Only the first building whose identifier equals the requested one is used, and later
        // duplicates are ignored.
        for (Building b : data) {
            if (b.getIdentifier().equals(request.getBuildingIdentifier())) {
                building = b;
                break;
            }
        }

        if (building == null) {
            String message = "The building is not found";
            int code = 8006;
            Error error = NotificationFactory.createError(code, message);
            LocationTimer.reportError(owner, error, listener);
            return;
        }

        LocationRequest.Builder filtersBuilder = new LocationRequest.Builder(request);
        filtersBuilder.addBeaconFilters(BuildingCustomFieldsUtils.getBeaconFiltersFromCustomFields(building));
        LocationRequest newRequest = filtersBuilder.build();
        // The identifiers come from the combined filters of the original request and the building,
        // not from the building's filters alone.
        List<Identifier> identifiersFilter = NotificationFactory.toIdentifiers(newRequest.getBeaconFilters());
        owner.configHolder.beaconIdentifiers = identifiersFilter;
        boolean result = BuildingCustomFieldsUtils.isWifiVirtualMacSupportEnabled(building);
        // This is a static field, so the value stays in effect for whatever positioning runs
        // afterwards, not just for this session.
        PositioningConfig.wifiVirtualMacSupportEnabled = result;

        // The listener hears PREPARING_POSITIONING_MODEL before either branch begins its
        // asynchronous work.
        listener.onStatusChanged(LocationStatus.PREPARING_POSITIONING_MODEL);

        // Route points matter only for route-delimited requests. If the request lists none, the
        // building's points for this device ID are used, and otherwise the request's own points
        // are added to the new request.
        if (request.isLocationDelimitedByRoute()) {
            if (request.getRoutePoints().size() == 0) {
                List<Point> points = building.routePointsForDevice(ZaltarenSdk.getDeviceID());
                newRequest = new LocationRequest.Builder(newRequest).addRoutePoints(points).build();
            } else {
                newRequest = new LocationRequest.Builder(newRequest).addRoutePoints(request.getRoutePoints()).build();
            }
        }

        // Floor images are queued for caching with the default network options, separately from
        // the positioning start below. The floor list is copied into a new ArrayList before it is
        // handed over.
        if (request.isPreloadInfo()) {
            MapDataApi mapData = owner.mapData;
            List floors = building.floors;
            List list = new ArrayList(floors);
            mapData.downloadFloorImagesToCache(list, NetworkOptionsProvider.defaultNetworkOptions());
        }

        ConfigStorage configStorage = Dependencies.configStorage;

        // power proximity buildings are positioned with the beacons set in the POIs of the building
        if (BuildingCustomFieldsUtils.isPowerProximity(building)) {

            final LocationRequest newRequestFinal = newRequest;

            // The POI download uses TIMED_CACHE, so a cached copy can serve this request in place
            // of the network.
            NetworkOptions networkOptions = new NetworkOptionsImpl.Builder()
                    .setCacheStrategy(NetworkOptions.CacheStrategy.TIMED_CACHE)
                    .build();

            MapDataApi mapData = owner.mapData;
            String buildingId = newRequestFinal.getBuildingIdentifier();
            Handler<List<Poi>> handler =
                    new BeaconPoisHandler(owner, listener, newRequestFinal, timeoutMillis, sessionId);
            String poisPath = NotificationFactory.buildResourcePath(buildingId, "data/points_of_interest.json");
            NetworkClient networkClient = mapData.apiClient;
            ApiUrls.DashboardUrlHolder endpoint = ApiUrls.POIS;
            ConfigStorageImpl storage = (ConfigStorageImpl) mapData.cacheProvider;
            storage.prepare();
            DataCache cache = storage.dataCache;
            RequestConfig parser = new RequestConfig();
            PoiParser poiMapper = new PoiParser();
            ListParser listMapper = new ListParser<>(poiMapper);
            // The response is parsed as a JSON list of POIs, with ListParser wrapping PoiParser,
            // and it goes into the storage's data cache under poisPath.
            CachedJsonRequest cachedRequest = new CachedJsonRequest<>(networkClient, endpoint, poisPath, cache, null, parser, listMapper,
                    "fetchBuildingIndoorPoisWaitingToSaveCache");
            // The building ID is passed as the request argument, and the parsed list reaches
            // BeaconPoisHandler through a CallbackWrapper bound to mapData.
            mapData.primaryRequester.execute(networkOptions, new CallbackWrapper(mapData, handler), cachedRequest,
                    new String[]{buildingId}, mapData.context);

        } else {
            String buildingId = building.details.identifier;
            ConfigStorageImpl storage = (ConfigStorageImpl) configStorage;
            storage.prepare();
            // The model path is built from the building details' identifier. For identifier "b1"
            // it resolves to <cacheDir>/buildings/b1/model.
            String modelPath = FileUtils.child(storage.getCacheDir(), "buildings/" + buildingId + "/model").getAbsolutePath();
            ParcelableConfig parcelableConfig = new ParcelableConfig(
                    modelPath,
                    new String[]{},
                    building.details.identifier,
                    building.details,
                    PositioningMode.NORMAL
            );
            LocationTimer.startPositioning(owner, timeoutMillis, parcelableConfig, sessionId, listener, newRequest);
        }
    }

    @Override
    public void onFailure(Error error) {
        LocationTimer.reportError(owner, error, listener);
    }

}
