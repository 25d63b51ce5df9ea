/*
 * Lets okhttp callbacks report SDK errors through one abstract method, which also receives the
 * mapped transport failures.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;

/** An okhttp callback that also takes SDK errors; transport failures become 3001 (no connection) or 0. */
public abstract class HttpCallback implements Callback {
    public abstract void onFailure(Error error);

    @Override
    public void onFailure(Call call, IOException e) {
        // Refused connections, unknown hosts, timeouts and the interceptor's no-network exception
        // count as no connection. Any other IOException becomes an I/O error that carries it.
        boolean noConnection = e instanceof ConnectException || e instanceof UnknownHostException
                || e instanceof SocketTimeoutException || e instanceof ConnectionInterceptor.NoConnectivityException;
        onFailure(noConnection ? ApiErrors.connectionError() : ApiErrors.ioError(e));
    }
}
