/*
 * Second step of a building prefetch. On success, the received BuildingModel goes to the data
 * manager's retrieveModelForBuilding. That call is given a BuildingModelCallback wrapped in a
 * ModelRetrievalCallback with the shared model cache, so the chain continues from there. On
 * failure, the error goes to keepMostSevereError and the chain moves on through prefetchBuildings.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.utils.Handler
import es.zaltaren.sdk.v1.ZaltarenDataManager

internal class ModelRetrievalHandler(
    private val networkOptions: NetworkOptions,
    private val loader: BuildingPrefetcher,
    private val buildingIds: List<String>,
    private val handler: Handler<String>,
    private val buildingInfo: BuildingInfo,
    private val buildingId: String,
) : Handler<Any> {

    override fun onFailure(error: Error) {
        loader.keepMostSevereError(error)
        loader.prefetchBuildings(buildingIds, networkOptions, handler)
    }

    override fun onSuccess(obtained: Any?) {
        // A null result is allowed by the cast and is passed on unchanged to
        // retrieveModelForBuilding.
        val buildingModel = obtained as BuildingModel?
        downloadBuildingModel(buildingModel)
    }

    private fun downloadBuildingModel(buildingModel: BuildingModel?) {
        val cache = Dependencies.modelCache

        val callback = BuildingModelCallback(networkOptions, loader, buildingIds, handler, buildingInfo, buildingId)
        IoScope.trackEvent("Thread downloadBuildingModel: "+Thread.currentThread().name,"thread_info")
        ZaltarenDataManager.getZaltarenDataManager()
            .retrieveModelForBuilding(buildingModel, networkOptions, ModelRetrievalCallback(cache, callback))
    }
}
