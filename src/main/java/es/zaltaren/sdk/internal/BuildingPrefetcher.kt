/*
 * Prefetches map data for a list of buildings through Dependencies.mapDataApi as a chain of
 * asynchronous callbacks. start requests selector geofences for all ids first. Each building is
 * then taken from a mutable list and fetched as info and then path graph. A failure in one
 * building is merged into lastError, and the run moves on to the next building. When the list is
 * empty, prefetchBuildings reports the stored error, or it succeeds or goes on to POI categories.
 */
package es.zaltaren.sdk.internal

import android.graphics.Bitmap
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.utils.Handler

class BuildingPrefetcher(private val buildingIds: List<String>, private val options: NetworkOptions) {

    private val logTag = this::class.java.simpleName
    /**
     * Holds the most severe error seen so far. It decides whether the run fails once the building
     * list is used up.
     */
    private var lastError: Error? = null
    private var resultHandler: Handler<String>? = null

    /** Prefetches the selector geofences, then each building: info, path graph, model, images. */
    fun start(handler: Handler<String>) {
        resultHandler = handler
        prefetchSelectorGeofences(buildingIds, buildingIds, options, handler)
    }

    /**
     * Runs each step of the building loop. A non-empty list is copied and its first building is
     * processed, and an empty list ends the loop.
     */
    internal fun prefetchBuildings(buildingIds: List<String>, options: NetworkOptions, handler: Handler<String>) {

        if (buildingIds.isEmpty()) {
            when (lastError) {
                null -> {
                    // With no stored error and image preloading on, the run goes on to POI
                    // categories instead of reporting success here.
                    if (options.preloadImages) {
                        val prefetchInfoHandler = PrefetchInfoHandler(handler)
                        Dependencies.mapDataApi.fetchPoiCategories(null, options, BuildingInfoCallback(this, options, prefetchInfoHandler as Handler<String>))
                    } else {
                        IoScope.trackEvent("Buildings info prefetched correctly", "fetch_info")
                        handler.onSuccess("Info downloaded correctly")
                    }
                }
                else -> {
                    handler.onFailure(lastError)
                    IoScope.trackEvent("Buildings info prefetch failed. Error: $lastError", "fetch_info")
                }
            }
        } else {
            // toMutableList gives fetchBuildingInfoAndModels its own list, so taking ids off it
            // never changes the caller's list.
            fetchBuildingInfoAndModels(buildingIds.toMutableList(), options, handler)
        }
    }

    private fun fetchBuildingInfoAndModels(buildingIds: MutableList<String>, options: NetworkOptions, handler: Handler<String>) {
        if (buildingIds.isEmpty()) {
            return
        }
        // Ids are taken from the front. The shortened list travels inside BuildingInfoHandler to
        // the later steps.
        val buildingId = buildingIds[0]
        buildingIds.remove(buildingId) // Avoid infinite loop without making a copy of the list
        IoScope.trackEvent("Start prefetch of building: $buildingId", "fetch_info")
        val printableThreadName = Thread.currentThread().name
        IoScope.trackEvent("Thread fetchBuildingInfoAndModels: $printableThreadName", "thread_info")
        Dependencies.mapDataApi.fetchBuildingInfo(buildingId, options, BuildingInfoHandler(buildingId, options, this, buildingIds, handler))
    }

    private fun prefetchSelectorGeofences(
        buildingIds: List<String>,
        remainingBuildingIds: List<String>,
        options: NetworkOptions,
        handler: Handler<String>
    ) {
        // All ids are joined into one selector string and sent as a single-element array, so one
        // request covers every building.
        val selectorIds = BuildingIdsFormatter.format(BuildingIdsFormatter.prepare(buildingIds))
        val idsForSelector = arrayOf(selectorIds)
        val printableThreadName = Thread.currentThread().name
        IoScope.trackEvent("Thread prefetchDownloadBuildingSelectorGeofences: $printableThreadName", "thread_info")
        Dependencies.mapDataApi.fetchBuildingSelectorGeofences(idsForSelector, options, GeofenceCallback(this, remainingBuildingIds, options, handler))
    }

    /**
     * Ranks error codes for keepMostSevereError. Codes not listed rank lowest at 1, and 3001 ranks
     * highest at 5.
     */
    private fun severityOf(error: Error): Int = when (error.code) {
        401 -> 2
        4011 -> 3
        0 -> 4
        3001 -> 5
        else -> 1
    }

    internal fun keepMostSevereError(error: Error) {
        val last = lastError
        // A tie replaces the stored error, so the latest error wins among equal severities. For
        // example, with 401 stored (2), a new 500 (1) leaves 401 in place, but a new 3001 (5)
        // replaces it.
        if (last == null || severityOf(error) >= severityOf(last)) {
            lastError = error
        }
    }

    /**
     * Downloads floor images one at a time, taking each from the caller's list. An empty list
     * returns without calling the handler.
     */
    fun downloadFloorImages(floors: MutableList<Floor>, options: NetworkOptions?, handler: Handler<String>) {
        if (floors.isEmpty()) {
            return
        }
        val floor = floors[0]
        floors.removeAt(0)
        val printableThreadName = Thread.currentThread().name
        IoScope.trackEvent("Thread downloadFloorImages: $printableThreadName", "thread_info")
        Dependencies.mapDataApi.fetchBuildingImage(floor.buildingIdentifier, floor.mapUrl, options, FloorImageHandler(floors, handler, this, options))
    }

    private class BuildingInfoHandler(
        private val buildingId: String,
        private val options: NetworkOptions,
        private val prefetcher: BuildingPrefetcher,
        private val remainingBuildingIds: MutableList<String>,
        private val handler: Handler<String>
    ) : Handler<BuildingInfo> {

        override fun onSuccess(result: BuildingInfo) {
            Dependencies.mapDataApi.fetchPathGraph(
                buildingId, options, ModelsCallback(buildingId, options, prefetcher, remainingBuildingIds, handler, result)
            )
        }

        override fun onFailure(error: Error) {
            val message = "buildingInfo buildingId: $buildingId, $error"
            // A failed building is recorded and skipped, and the loop continues with the remaining
            // ids.
            prefetcher.keepMostSevereError(error)
            prefetcher.prefetchBuildings(remainingBuildingIds, options, handler)
        }
    }

    private class FloorImageHandler(
        private val floors: MutableList<Floor>,
        private val handler: Handler<String>,
        private val prefetcher: BuildingPrefetcher,
        private val options: NetworkOptions?
    ) : Handler<Bitmap> {

        /**
         * Success is reported only once the shared list is empty after this image; otherwise the
         * next floor is requested.
         */
        override fun onSuccess(result: Bitmap) {
            if (floors.isEmpty()) {
                handler.onSuccess("Floor images downloaded")
            } else {
                prefetcher.downloadFloorImages(floors, options, handler)
            }
        }

        override fun onFailure(error: Error) {
            prefetcher.keepMostSevereError(error)
            // The first image failure ends the chain. It reports the most severe stored error,
            // which can be an earlier error rather than this one.
            handler.onFailure(prefetcher.lastError)
        }
    }
}
