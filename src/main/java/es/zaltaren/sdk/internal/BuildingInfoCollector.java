/*
 * Last handler of a building-info fetch. On success, it attaches the POI categories it was given
 * when the result is a BuildingInfoImpl, then passes the result on. Failures go to errorHandler
 * and not to step.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.utils.Handler;

import java.util.Collection;

/** Adds the POI categories to the fetched building info and hands it to the first step's handler. */
public class BuildingInfoCollector implements Handler<Object> {
    public final ForwardingHandler step;
    public final Handler errorHandler;
    public final Collection<PoiCategory> categories;

    public BuildingInfoCollector(ForwardingHandler step, Handler errorHandler, Collection<PoiCategory> categories) {
        this.step = step;
        this.errorHandler = errorHandler;
        this.categories = categories;
    }

    @Override
    public void onSuccess(Object info) {
        // Other result types, and a null category collection, pass through untouched, leaving
        // BuildingInfoImpl's empty default.
        if (info instanceof BuildingInfoImpl && categories != null) {
            ((BuildingInfoImpl) info).poiCategories = categories;
        }
        // Delivery goes to step.wrapped, so step itself is not called.
        step.wrapped.onSuccess(info);
    }

    @Override
    public void onFailure(Error error) {
        errorHandler.onFailure(error);
    }
}
