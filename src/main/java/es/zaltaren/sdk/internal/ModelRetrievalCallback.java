/*
 * Writes a downloaded model's bytes into the cache and hands the stored File to the handler. Every
 * failure, including a failed write, passes through this class's onFailure. That method turns the
 * cause's code and the ErrorType name into one location-domain Error.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenModelTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Stores a downloaded model as buildings/&lt;id&gt;/model in the user's cache folder, where
 * positioning reads it, and hands the file on. Failures carry the error type as their message.
 */
public class ModelRetrievalCallback implements ZaltarenModelTask.ModelOfBuildingTaskCallback {
    public final ConfigStorage cache;
    public final Handler callback;

    public ModelRetrievalCallback(ConfigStorage cache, Handler callback) {
        this.cache = cache;
        this.callback = callback;
    }

    @Override
    public void onSuccess(es.zaltaren.sdk.internal.BuildingModel model, byte[] bytes) {
        // The storage must be a ConfigStorageImpl; any other ConfigStorage makes this cast throw
        // ClassCastException.
        ConfigStorageImpl storage = (ConfigStorageImpl) cache;
        storage.prepare();
        String path = NotificationFactory.buildingPath(model.identifier, "model");
        try {
            storage.dataCache.write(path, new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            // The IOException is routed through onFailure below, so the caller gets the io error's
            // code with the message STORAGE_FAILED.
            onFailure(ErrorType.STORAGE_FAILED, ApiErrors.ioError(e));
            // The return keeps a failed write from also reaching callback.onSuccess.
            return;
        }
        callback.onSuccess(storage.dataCache.file(path));
    }

    @Override
    public void onFailure(ErrorType type, Error cause) {
        // A missing cause falls back to code 8005. For example, type STORAGE_FAILED with a cause
        // whose code is 3 gives an Error with code 3 and message "STORAGE_FAILED" in the LOCATION
        // domain.
        callback.onFailure(NotificationFactory.createError(cause == null ? 8005 : cause.getCode(), type.name()));
    }
}
