/*
 * Fetches one building's positioning model through Dependencies.mapDataApi and reports to a
 * ModelOfBuildingTaskCallback. run() first checks that the model has a URL and, if not, fails with
 * NOT_CALIBRATED without any network call. Otherwise the download's Handler turns success into
 * onSuccess with the model and its bytes, and failure into DOWNLOAD_FAILED carrying the download's
 * Error.
 */
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.BuildingModel;
import es.zaltaren.sdk.internal.Dependencies;
import es.zaltaren.sdk.utils.Handler;

/** Downloads one building's positioning model. */
public class ZaltarenModelTask {
    public interface ModelOfBuildingTaskCallback {
        enum ErrorType { NOT_CALIBRATED, DOWNLOAD_FAILED, STORAGE_FAILED }

        void onSuccess(BuildingModel model, byte[] bytes);

        void onFailure(ErrorType type, Error cause);
    }

    public final BuildingModel model;
    public final NetworkOptions options;
    public final ModelOfBuildingTaskCallback callback;

    public ZaltarenModelTask(BuildingModel model, NetworkOptions options, ModelOfBuildingTaskCallback callback) {
        this.model = model;
        this.options = options;
        this.callback = callback;
    }

    /** A building without a model is not calibrated. */
    public void run() {
        // A null model, a null URL and an empty URL all count as not calibrated; the cause passed
        // is then null, so callbacks must not assume an Error is present.
        if (model == null || model.modelUrl == null || model.modelUrl.isEmpty()) {
            callback.onFailure(ModelOfBuildingTaskCallback.ErrorType.NOT_CALIBRATED, null);
            return;
        }
        // Every % in the URL is doubled before the call, so a%20b is requested as a%%20b.
        Dependencies.mapDataApi.downloadModel(model.modelUrl.replace("%", "%%"), options, new Handler<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                callback.onSuccess(model, bytes);
            }

            @Override
            public void onFailure(Error error) {
                callback.onFailure(ModelOfBuildingTaskCallback.ErrorType.DOWNLOAD_FAILED, error);
            }
        });
    }
}
