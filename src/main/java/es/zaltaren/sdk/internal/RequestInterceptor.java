/*
 * An OkHttp interceptor that sets request headers before the call proceeds.
 */
package es.zaltaren.sdk.internal;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Asks for JSON and names the SDK in every request. */
public class RequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any existing value, so User-Agent is always overwritten, while a
        // caller's own Accept is kept.
        Request.Builder builder = chain.request().newBuilder().header("User-Agent", "ZaltarenSdk-Android");
        if (chain.request().header("Accept") == null) {
            builder.header("Accept", "application/json");
        }
        return chain.proceed(builder.build());
    }
}
