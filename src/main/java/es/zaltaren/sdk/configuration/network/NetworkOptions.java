/*
 * Lets the caller choose, per data request, how the cache is used and whether images are loaded
 * ahead with the data. CachedJsonRequest uses TIMED_CACHE when no options or no strategy are
 * given.
 */
package es.zaltaren.sdk.configuration.network;

/** How a data request uses the cache, and whether images are preloaded with it. */
public interface NetworkOptions {
    enum CacheStrategy {
        /** The cached copy when there is one, else the dashboard. */
        CACHE_FIRST,
        /** The cached copy while it is younger than the configured cache max age. */
        TIMED_CACHE,
        /** Always the dashboard; the cached copy only without connection. */
        SERVER_FIRST
    }

    CacheStrategy getCacheStrategy();

    /**
     * The result is boxed, so an implementation may return null instead of true or false.
     */
    Boolean getPreloadImages();
}
