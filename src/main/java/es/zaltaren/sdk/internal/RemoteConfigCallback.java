/*
 * Turns a remote configuration response into cache items, saves them through the
 * RemoteConfigFetcher and passes them to the handler when there is one. gotItems marks that the
 * caller already has items, and it silences failures.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * Stores a fresh remote configuration for the current user and hands it on. When cached items
 * were already delivered, a failure (such as 304 not modified) changes nothing.
 */
public class RemoteConfigCallback implements RequestCallback.ResponseCallback<String> {
    public final boolean gotItems;
    public final Handler<List<CacheItem>> handler;
    public final CacheInfo cacheInfo;
    public final RemoteConfigFetcher fetcher;

    public RemoteConfigCallback(boolean gotItems, Handler<List<CacheItem>> handler, CacheInfo cacheInfo, RemoteConfigFetcher fetcher) {
        this.gotItems = gotItems;
        this.handler = handler;
        this.cacheInfo = cacheInfo;
        this.fetcher = fetcher;
    }

    /** A background refresh after sign-in; nobody waits for its result. */
    public RemoteConfigCallback(RequestCallback.ResponseCallback<String> origin) {
        this(true, null, null, Dependencies.remoteConfig.fetcher);
    }

    @Override
    public void onSuccess(String body) {
        List<CacheItem> items;
        try {
            // A body that cannot be read goes through onFailure, so nothing is saved, and the same
            // gotItems rule decides whether anyone hears of it.
            items = new ItemListParser().read(new ByteArrayInputStream(body.getBytes()));
        } catch (Exception e) {
            onFailure(ApiErrors.parseError(e));
            return;
        }
        // Items are saved before the handler is called, and they are saved even when there is no
        // handler.
        fetcher.saveToCache(items);
        if (handler != null) {
            handler.onSuccess(items);
        }
    }

    @Override
    public void onFailure(Error error) {
        if (handler != null && !gotItems) {
            handler.onFailure(error);
        }
    }
}
