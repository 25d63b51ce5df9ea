/*
 * A CacheFilter that returns the parsed response unchanged, so every category in it remains.
 */
package es.zaltaren.sdk.internal;

/** Keeps every POI category. */
public class AllCategoriesFilter extends CacheFilter {
    public AllCategoriesFilter(String key) {
        super(key);
    }

    @Override
    public Object apply(Object parsed) {
        return parsed;
    }
}
