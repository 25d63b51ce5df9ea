package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores the access token the dashboard returns for the session's credentials, then tells the caller. */
public class TokenCallback extends HttpCallback {
    public final AuthSession session;
    public final NetworkClient.ResponseCallback<String> callback;

    public TokenCallback(AuthSession session, NetworkClient.ResponseCallback<String> callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void onFailure(Error error) {
        callback.onFailure(error);
    }

    @Override
    public void onResponse(Call call, Response response) {
        new StringHttpCallback(new NetworkClient.ResponseCallback<String>() {
            @Override
            public void onSuccess(String body) {
                try {
                    session.storeToken(new JSONObject(body));
                } catch (JSONException e) {
                    callback.onFailure(ApiErrors.parseError(e));
                    return;
                }
                callback.onSuccess(session.token.value);
            }

            @Override
            public void onFailure(Error error) {
                callback.onFailure(error);
            }
        }).onResponse(call, response);
    }
}
