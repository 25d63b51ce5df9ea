/*
 * Passes a successful building list to the delegate handler first, then, if the network options
 * ask for it, starts downloading those buildings' floor images into the cache.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;

public class PreloadingHandler extends HandlerWrapper {
    public final DataManager cache;
    public final Handler delegate;
    public final NetworkOptions options;

    public PreloadingHandler(DataManager cache, Handler buildingsHandler, Handler delegate, NetworkOptions options) {
        super(buildingsHandler);
        this.cache = cache;
        this.delegate = delegate;
        this.options = options;
    }

    @Override
    public void onSuccess(Object data) {
        List result = (List) data;
        // The delegate gets the result before any image download starts, so a slow preload never
        // holds it up.
        this.delegate.onSuccess(result);
        IoScope.trackEvent("📷 preloadImages: " + this.options.getPreloadImages(), "time_measurement");
        if (this.options.getPreloadImages()) {
            this.cache.dataSource.downloadFloorImagesToCache(result, this.options);
        }
    }
}
