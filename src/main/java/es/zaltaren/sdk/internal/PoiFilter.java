/*
 * Filters a parsed cache entry down to the POIs that a subclass's keep accepts, in their original
 * order.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Poi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Keeps the POIs that {@link #keep} accepts. */
public abstract class PoiFilter extends CacheFilter {
    protected PoiFilter(String key) {
        super(key);
    }

    protected abstract boolean keep(Poi poi);

    @Override
    public Object apply(Object parsed) {
        List<Poi> kept = new ArrayList<>();
        // The input must be a collection of Poi, or the casts throw; an empty input gives an empty
        // list.
        for (Object item : (Collection<?>) parsed) {
            if (keep((Poi) item)) {
                kept.add((Poi) item);
            }
        }
        return kept;
    }
}
