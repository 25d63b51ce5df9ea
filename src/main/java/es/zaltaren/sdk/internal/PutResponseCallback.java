/*
 * Adapts a NetworkClient string response for a PUT into the caller's Handler, using
 * PutRequest.parse to decode it.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import org.json.JSONException;

/** Hands the dashboard's answer to a PUT on; an empty answer gives the body that was sent. */
public class PutResponseCallback implements RequestCallback.ResponseCallback<String> {
    public final PutRequest request;
    public final Handler handler;
    public final String sentBody;

    public PutResponseCallback(PutRequest request, Handler handler, String sentBody) {
        this.request = request;
        this.handler = handler;
        this.sentBody = sentBody;
    }

    @Override
    public void onSuccess(String body) {
        Object result;
        try {
            // When a parser is set and the body is not a JSON object, the call ends in onFailure
            // with a parse error, and onSuccess is not called.
            result = request.parse(body, sentBody);
        } catch (JSONException e) {
            handler.onFailure(ApiErrors.parseError(e));
            return;
        }
        handler.onSuccess(result);
    }

    @Override
    public void onFailure(Error error) {
        handler.onFailure(error);
    }
}
