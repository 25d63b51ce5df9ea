/*
 * Places a token step in front of a text callback. A successful body is parsed as JSON and stored
 * on the AuthSession, and only after that is the caller handed session.token.value. HTTP and
 * transport errors pass straight through.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores the access token the dashboard returns for the session's credentials, then tells the caller. */
public class TokenCallback extends StringHttpCallback {
    public TokenCallback(AuthSession session, RequestCallback.ResponseCallback<String> callback) {
        super(new RequestCallback.ResponseCallback<String>() {
            @Override
            public void onSuccess(String body) {
                try {
                    session.storeToken(new JSONObject(body));
                } catch (JSONException e) {
                    callback.onFailure(ApiErrors.parseError(e));
                    // Returning here keeps a failed parse from also reporting success.
                    return;
                }
                callback.onSuccess(session.token.value);
            }

            @Override
            public void onFailure(Error error) {
                callback.onFailure(error);
            }
        });
    }
}
