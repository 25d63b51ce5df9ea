/*
 * Continues a building prefetch once that building's model request has finished. Success and
 * failure both end with prefetchBuildings on the loader, using the same ids, options and handler,
 * so the chain moves on. On success with preloadImages set, the floor images are downloaded first,
 * and the nested callback resumes the chain once they finish. Any error apart from the
 * not-calibrated case is handed to keepMostSevereError before moving on.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.utils.Handler
import es.zaltaren.sdk.v1.ZaltarenModelTask

internal class BuildingModelCallback(
    private val networkOptions: NetworkOptions,
    private val loader: BuildingPrefetcher,
    private val buildingIds: List<String>,
    private val handler: Handler<String>,
    private val buildingInfo: BuildingInfo,
    private val buildingId: String,
) : Handler<Any> {

    override fun onFailure(error: Error) {
        // A not calibrated building is not kept as an error
        if (error.message != ZaltarenModelTask.ModelOfBuildingTaskCallback.ErrorType.NOT_CALIBRATED.name) {
            loader.keepMostSevereError(error)
        }
        loader.prefetchBuildings(buildingIds, networkOptions, handler)
    }

    override fun onSuccess(obtained: Any?) {
        IoScope.trackEvent("📷 preloadImages: " + networkOptions.preloadImages, "time_measurement")
        if (!networkOptions.preloadImages) {
            loader.prefetchBuildings(buildingIds, networkOptions, handler)
        } else {
            // The floors are copied into a new ArrayList before being handed to the download.
            loader.downloadFloorImages(ArrayList(buildingInfo.floors), networkOptions, ImagePreloadCallback(loader, buildingIds, networkOptions, handler))
        }
    }

    internal class ImagePreloadCallback(
        private val loader: BuildingPrefetcher,
        private val buildingIds: List<String>,
        private val networkOptions: NetworkOptions,
        private val handler: Handler<String>,
    ) : Handler<String> {

        override fun onSuccess(obtained: String) {
            loader.prefetchBuildings(buildingIds, networkOptions, handler)
        }

        override fun onFailure(error: Error) {
            loader.keepMostSevereError(error)
            loader.prefetchBuildings(buildingIds, networkOptions, handler)
        }
    }
}
