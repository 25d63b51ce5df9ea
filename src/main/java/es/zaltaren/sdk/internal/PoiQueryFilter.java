/*
 * Supplies the search test that PoiFilter applies.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Poi;

import java.util.Locale;

/** Keeps the POIs whose identifier equals the query or whose name contains it (any case). */
public class PoiQueryFilter extends PoiFilter {
    public final String query;

    public PoiQueryFilter(String key, String query) {
        super(key);
        this.query = query;
    }

    @Override
    protected boolean keep(Poi poi) {
        // The identifier must match exactly, including case. The name test lowercases both sides
        // with Locale.ROOT, so "caf" matches "Café Norte", and an empty query matches every POI
        // that has a name. query must not be null.
        return query.equals(poi.getIdentifier())
                || (poi.getName() != null && poi.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)));
    }
}
