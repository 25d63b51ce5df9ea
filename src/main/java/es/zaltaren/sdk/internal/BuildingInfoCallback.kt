/*
 * Makes sure a building's POI categories have icons before success is reported to the caller's
 * handler, which is wrapped in a CategoryCompletionHandler. When icons are missing, each category
 * gets its own download chain of PoiIconHandler and PoiCategoryCallback. Every chain shares the
 * total task count and one IntRef counter. A failure of the category fetch goes straight to the
 * caller's handler.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.utils.Handler
import kotlin.jvm.internal.Ref

internal class BuildingInfoCallback(
    private val cache: BuildingPrefetcher,
    private val options: NetworkOptions,
    private val handler: Handler<String>
) :
    Handler<Collection<PoiCategory>> {
    override fun onSuccess(result: Collection<PoiCategory>?) {
        val localHandler = CategoryCompletionHandler(handler)
        // A null or empty result has no icons to download, so the categories count as downloaded.
        if (result.isNullOrEmpty()) {
            localHandler.onSuccess("Poi categories downloaded")
            return
        }
        // Download icons for each category.
        result?.toMutableList()?.let {
            if (it.isNotEmpty()) {
                val tasks = it.size
                // One counter shared by every category's callback, handed over together with the
                // total number of tasks.
                val executed = Ref.IntRef()
                // If the icons have not been downloaded yet, download them.
                if (it[0].unselectedIconBase64?.isNotEmpty() == true) {
                    localHandler.onSuccess("Poi categories downloaded")
                } else {
                    for (category in it) {
                        // Each request here passes false; PoiIconHandler then makes a second
                        // request with true once this one succeeds.
                        Dependencies.poiCategoryIcons.download(
                            category,
                            false,
                            options,
                            PoiIconHandler(
                                category,
                                options,
                                PoiCategoryCallback(
                                    cache, category, executed, tasks, localHandler
                                ),
                                cache
                            ),
                            DefaultRequestOptions()
                        )
                    }
                }
            }
        }
    }

    override fun onFailure(error: Error) {
        handler.onFailure(error)
    }
}
