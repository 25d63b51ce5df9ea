/*
 * Chains the second icon request for a POI category. Once the first download succeeds, the icon is
 * requested again with true and the outcome goes to an IconFallbackHandler. A failure is passed to
 * cache.keepMostSevereError and then to the handler.
 */
package es.zaltaren.sdk.internal

import android.graphics.Bitmap

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.utils.Handler

internal class PoiIconHandler(
    private val category: PoiCategory,
    private val options: NetworkOptions,
    private val handler: Handler<String>,
    private val cache: BuildingPrefetcher
) : Handler<Bitmap> {
    /**
     * The downloaded bitmap is not used here.
     */
    override fun onSuccess(result: Bitmap?) {
        // Then download the other icon and notify the caller.
        Dependencies.poiCategoryIcons.download(
            category,
            true,
            options,
            IconFallbackHandler(handler, cache),
            DefaultRequestOptions()
        )
    }

    override fun onFailure(error: Error) {
        cache.keepMostSevereError(error)
        handler.onFailure(error)
    }
}
