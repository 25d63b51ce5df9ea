/*
 * Aborts an okhttp call before it is sent when a context is known and the device reports no
 * connected network. It throws an IOException subclass, which HttpCallback turns into the
 * connection error.
 */
package es.zaltaren.sdk.internal;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Fails a request at once, as a connection error, when Android reports no network. */
public class ConnectionInterceptor implements Interceptor {
    public static class NoConnectivityException extends IOException {
        public NoConnectivityException() {
            super("No network connection");
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (Dependencies.context != null && !DateFormats.hasInternetConnection(Dependencies.context)) {
            throw new NoConnectivityException();
        }
        return chain.proceed(chain.request());
    }
}
