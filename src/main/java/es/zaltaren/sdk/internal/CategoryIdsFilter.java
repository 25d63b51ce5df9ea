/*
 * A CacheFilter that keeps only the POI categories whose identifier appears in ids, in the order
 * the parsed response lists them.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Keeps the POI categories whose identifier is in ids. */
public class CategoryIdsFilter extends CacheFilter {
    public final Collection<String> ids;

    public CategoryIdsFilter(String key, Collection<String> ids) {
        super(key);
        this.ids = ids;
    }

    @Override
    public Object apply(Object parsed) {
        List<PoiCategory> kept = new ArrayList<>();
        // The parsed object must be a Collection of PoiCategory, or the casts throw
        // ClassCastException. Duplicates in it are kept.
        for (Object item : (Collection<?>) parsed) {
            if (ids.contains(((PoiCategory) item).getIdentifier())) {
                kept.add((PoiCategory) item);
            }
        }
        return kept;
    }
}
