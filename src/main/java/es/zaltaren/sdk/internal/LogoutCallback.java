/*
 * Clears the shared session once the dashboard confirms logout, then passes the server's result
 * on. A failed logout is only forwarded, so the session and its credentials stay as they were.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/** After the dashboard ends the session, the credentials and token are forgotten. */
public class LogoutCallback implements Handler<Object> {
    public final MapDataApi api;
    public final Handler handler;

    public LogoutCallback(MapDataApi api, Handler handler) {
        this.api = api;
        this.handler = handler;
    }

    @Override
    public void onSuccess(Object obtained) {
        AuthSession session = api.apiClient.credentials;
        // Holding the session's lock makes the four resets happen as one step for any code that
        // also synchronizes on this session.
        synchronized (session) {
            session.invalidate();
            session.credentials = null;
            session.apiKey = null;
            session.email = null;
        }
        // The caller hears of success only after the session has been cleared, so anything it
        // starts next already sees no credentials.
        handler.onSuccess(obtained);
    }

    @Override
    public void onFailure(Error error) {
        handler.onFailure(error);
    }
}
