/*
 * Small handlers that chain the steps of building prefetching and POI-category downloads.
 * GeofenceCallback and ModelsCallback move on to the next step even after a failure, recording it
 * with keepMostSevereError, so one failing step does not stop the chain. PoiCategoryCallback
 * counts finished categories in a shared counter, and CategoryCompletionHandler lets only the
 * first outcome of a group through. The file also declares a configuration-fetcher interface, an
 * exception that carries an SDK error, and a helper for building-id lists.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.graphics.Bitmap
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.utils.Handler
import kotlin.jvm.internal.Ref

/** Fetches a list of configuration items for a request. */
interface ConfigFetcher {
    fun fetch(context: Context?, pathParams: Array<String>?, queryParams: QueryParams, options: NetworkOptions?, handler: Handler<List<CacheItem>>?)
}

/** An SDK error carried as an exception through a coroutine. */
class WrappedError(val error: Error?) : Exception(error?.message)

/** Passes on only the first outcome of a group of downloads. */
internal class CategoryCompletionHandler(private val handler: Handler<String>) : Handler<String> {
    private var done = false

    @Synchronized
    override fun onSuccess(obtained: String) {
        // Later successes and failures are dropped silently.
        if (!done) { done = true; handler.onSuccess(obtained) }
    }

    @Synchronized
    override fun onFailure(error: Error) {
        if (!done) { done = true; handler.onFailure(error) }
    }
}

/** Counts the finished categories; the last one reports success, the first failure reports at once. */
internal class PoiCategoryCallback(
    private val cache: BuildingPrefetcher,
    private val category: PoiCategory,
    private val executed: Ref.IntRef,
    private val tasks: Int,
    private val handler: Handler<String>
) : Handler<String> {
    override fun onSuccess(obtained: String) {
        // The IntRef is shared by all callbacks of one group, and incrementing it inside
        // synchronized(executed) keeps two callbacks from reading the same count. For example,
        // with tasks = 3, the third success makes finished 3 and reports.
        val finished = synchronized(executed) { ++executed.element }
        // Only the callback that brings the count to exactly tasks reports. A failed category
        // never counts, so after any failure the success message is never sent.
        if (finished == tasks) handler.onSuccess("Poi categories downloaded")
    }

    override fun onFailure(error: Error) {
        cache.keepMostSevereError(error)
        // Every failure is passed on. Letting only the first outcome through is up to the
        // receiving handler, such as CategoryCompletionHandler.
        handler.onFailure(error)
    }
}

/** Last step of one category's icons. */
internal class IconFallbackHandler(private val handler: Handler<String>, private val cache: BuildingPrefetcher) : Handler<Bitmap> {
    /**
     * The bitmap is ignored, so even a null bitmap counts as success.
     */
    override fun onSuccess(obtained: Bitmap?) {
        handler.onSuccess("Icons downloaded")
    }

    override fun onFailure(error: Error) {
        cache.keepMostSevereError(error)
        handler.onFailure(error)
    }
}

/** Icons are read as bitmaps. */
internal class DefaultRequestOptions : StreamReaderStrategy<Bitmap> by BitmapParser()

/** After the selector geofences, the buildings themselves are prefetched. */
internal class GeofenceCallback(
    private val prefetcher: BuildingPrefetcher,
    private val buildingIds: List<String>,
    private val options: NetworkOptions,
    private val handler: Handler<String>
) : Handler<List<InternalGeofence>> {
    override fun onSuccess(obtained: List<InternalGeofence>?) {
        // The geofence list itself is not used here.
        prefetcher.prefetchBuildings(buildingIds, options, handler)
    }

    override fun onFailure(error: Error) {
        // A geofence failure is recorded, but the buildings are still prefetched.
        prefetcher.keepMostSevereError(error)
        prefetcher.prefetchBuildings(buildingIds, options, handler)
    }
}

/** After the path graph, the building's model info and then its model are fetched. */
internal class ModelsCallback(
    private val buildingId: String,
    private val options: NetworkOptions,
    private val prefetcher: BuildingPrefetcher,
    private val buildingIds: List<String>,
    private val handler: Handler<String>,
    private val buildingInfo: BuildingInfo
) : Handler<TextValue> {
    override fun onSuccess(obtained: TextValue?) {
        // Continues with the model info. ModelRetrievalHandler receives everything needed to
        // resume prefetching afterwards.
        Dependencies.mapDataApi.fetchBuildingModelInfo(
            buildingId, options, ModelRetrievalHandler(options, prefetcher, buildingIds, handler, buildingInfo, buildingId)
        )
    }

    override fun onFailure(error: Error) {
        // On failure, the model steps for this building are skipped and prefetching goes on with
        // buildingIds.
        prefetcher.keepMostSevereError(error)
        prefetcher.prefetchBuildings(buildingIds, options, handler)
    }
}

/** The building ids as the geofence selector endpoint takes them: distinct, comma separated. */
internal object BuildingIdsFormatter {
    /**
     * Drops blank ids and duplicates, keeping the order of first occurrence. For example, ["a", "
     * ", "b", "a"] gives ["a", "b"].
     */
    fun prepare(buildingIds: List<String>): List<String> = buildingIds.filter { it.isNotBlank() }.distinct()

    fun format(buildingIds: List<String>): String = TrainerFilter.joinBuildingIds(buildingIds)
}
