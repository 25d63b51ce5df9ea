/*
 * Process-wide singleton that starts model downloads: each retrieveModelForBuilding call builds a
 * fresh ZaltarenModelTask from its three arguments and runs it at once, so every outcome reaches
 * the caller's callback, never a return value.
 */
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.internal.BuildingModel;

/** Entry for positioning-model downloads. */
public class ZaltarenDataManager {
    private static final ZaltarenDataManager INSTANCE = new ZaltarenDataManager();

    public static ZaltarenDataManager getZaltarenDataManager() {
        return INSTANCE;
    }

    public void retrieveModelForBuilding(BuildingModel model, NetworkOptions options,
                                         ZaltarenModelTask.ModelOfBuildingTaskCallback callback) {
        new ZaltarenModelTask(model, options, callback).run();
    }
}
