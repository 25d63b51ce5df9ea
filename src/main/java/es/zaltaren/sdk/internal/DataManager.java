/*
 * Groups the composite data calls behind one MapDataApi. A building fetch runs a
 * BuildingCollectionFetcher, with the default network options when none are given. Remote
 * configuration and icon downloads go straight to the API. PoiCategoryPreloader is a handler step:
 * when the options ask for preloaded images, it starts the downloads of each category's icons,
 * then forwards the unchanged category list to the next handler. Its failures go to a separate
 * error handler.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.utils.Handler;

import java.util.Collection;
import java.util.List;

/** Composite data calls over {@link MapDataApi}: a building with its categories, icons, remote configuration. */
public class DataManager {
    public final MapDataApi mapDataApi;
    public final MapDataApi dataSource;

    public DataManager(MapDataApi mapDataApi) {
        this.mapDataApi = mapDataApi;
        // Both fields point to the same MapDataApi instance.
        this.dataSource = mapDataApi;
    }

    /** The building's info, with the POI categories attached. */
    public void fetchBuilding(String buildingId, NetworkOptions options, Handler<? extends BuildingInfo> handler) {
        new BuildingCollectionFetcher(this, options == null ? NetworkOptionsProvider.defaultNetworkOptions() : options, handler, buildingId).run();
    }

    public void fetchRemoteConfig(Handler handler) {
        mapDataApi.fetchConfigurations(handler);
    }

    public <T> void download(PoiCategory category, boolean selected, NetworkOptions options, Handler<? super T> handler,
                             StreamReaderStrategy<T> strategy) {
        mapDataApi.fetchPoiCategoryIcon(category, selected, options, handler, strategy);
    }

    /** Passes the categories on; with preloadImages, both icons of each category are cached first. */
    public static class PoiCategoryPreloader implements Handler<Object> {
        public final DataManager dataManager;
        public final Handler errorHandler;
        public final NetworkOptions options;
        public final Handler next;

        public PoiCategoryPreloader(DataManager dataManager, Handler errorHandler, NetworkOptions options, Handler next) {
            this.dataManager = dataManager;
            this.errorHandler = errorHandler;
            this.options = options;
            this.next = next;
        }

        @Override
        public void onSuccess(Object result) {
            // Boolean.TRUE.equals treats a null preload setting as false.
            if (Boolean.TRUE.equals(options.getPreloadImages())) {
                // When preloading, the result must be a collection of PoiCategory, or the casts
                // fail.
                for (Object category : (Collection<?>) result) {
                    for (boolean selected : new boolean[]{false, true}) {
                        // Each category's unselected icon and then its selected icon are
                        // requested. The results go to the empty handler, and next is called
                        // without waiting for them.
                        dataManager.download((PoiCategory) category, selected, options, Handler.EMPTY_HANDLER, new DefaultRequestOptions());
                    }
                }
            }
            next.onSuccess(result);
        }

        @Override
        public void onFailure(Error error) {
            errorHandler.onFailure(error);
        }
    }
}
