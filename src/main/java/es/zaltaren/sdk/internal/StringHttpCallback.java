/*
 * Turns an OkHttp response into a text result. onResponse reads the whole body as a string and
 * then picks the wrapped ResponseCallback's onSuccess or onFailure by status, with errors built by
 * ApiErrors. Transport errors that reach onFailure are passed on unchanged.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Hands the body of a successful response on as text; 401 and other statuses become errors. */
public class StringHttpCallback extends HttpCallback {
    public final RequestCallback.ResponseCallback<String> callback;

    public StringHttpCallback(RequestCallback.ResponseCallback<String> callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Error error) {
        callback.onFailure(error);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The body is read before the status is checked, so even a 401 carries its text. A missing
        // body counts as empty text, and try-with-resources closes the body on every path.
        try (ResponseBody body = response.body()) {
            String text = body == null ? "" : body.string();
            if (response.isSuccessful()) {
                callback.onSuccess(text);
            } else if (response.code() == 401) {
                callback.onFailure(ApiErrors.invalidCredentials(text));
            } else {
                callback.onFailure(ApiErrors.httpError(response.code(), response.request().url().toString(),
                        response.request().method(), response.message()));
            }
        } catch (IOException e) {
            callback.onFailure(ApiErrors.ioError(e));
        }
    }
}
