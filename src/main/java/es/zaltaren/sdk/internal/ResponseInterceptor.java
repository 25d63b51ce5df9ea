/*
 * Logs each response to IoScope under network as its method, encoded path and status, then returns
 * it unchanged.
 */
package es.zaltaren.sdk.internal;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Records the status of every dashboard response. */
public class ResponseInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // A call that throws here is not logged.
        Response response = chain.proceed(chain.request());
        IoScope.trackEvent(chain.request().method() + " " + chain.request().url().encodedPath() + " -> " + response.code(), "network");
        return response;
    }
}
