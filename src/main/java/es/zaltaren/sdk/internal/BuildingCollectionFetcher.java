/*
 * Loads a building in two steps. First every POI category is fetched through PoiCategoryPreloader,
 * which gets the forwarding handler in two roles. Then the building details for buildingId are
 * fetched, and the Collection that the forwarding handler receives is handed to
 * BuildingInfoCollector together with that handler, passed twice.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.utils.Handler;

import java.util.Collection;

public class BuildingCollectionFetcher implements Runnable {
    public final NetworkOptions networkOptions;
    public final Handler handler;
    public final String buildingId;
    public final DataManager dataManager;

    public BuildingCollectionFetcher(DataManager dataManager, NetworkOptions networkOptions, Handler handler, String buildingId) {
        this.dataManager = dataManager;
        this.networkOptions = networkOptions;
        this.handler = handler;
        this.buildingId = buildingId;
    }

    @Override
    public void run() {
        ForwardingHandler buildingsHandler = new ForwardingHandler(this.handler) {
            @Override
            public void onSuccess(Object result) {
                // result must be a Collection; any other type throws ClassCastException here.
                Collection collection = (Collection) result;
                dataManager.mapDataApi.fetchBuildingDetails(buildingId, networkOptions, new BuildingInfoCollector(this, this, collection));
            }
        };
        MapDataApi mapDataApi = dataManager.mapDataApi;
        DataManager.PoiCategoryPreloader preloader = new DataManager.PoiCategoryPreloader(dataManager, buildingsHandler, networkOptions, buildingsHandler);
        // A null collection asks for every POI category rather than a subset.
        mapDataApi.fetchPoiCategories(null, networkOptions, new CallbackWrapper(mapDataApi, preloader));
    }
}
