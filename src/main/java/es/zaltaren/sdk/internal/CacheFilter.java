/*
 * Base for the filters that CachedJsonRequest applies to each parsed response, cached or fresh.
 */
package es.zaltaren.sdk.internal;

/** Narrows a parsed (cached or fresh) response. */
public abstract class CacheFilter {
    public final String key;

    protected CacheFilter(String key) {
        this.key = key;
    }

    public abstract Object apply(Object parsed);
}
