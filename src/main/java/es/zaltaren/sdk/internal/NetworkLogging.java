/*
 * Holds the single static HttpLoggingInterceptor; a level set on it anywhere applies to every
 * client that adds it.
 */
package es.zaltaren.sdk.internal;

import okhttp3.logging.HttpLoggingInterceptor;

/** The one logging interceptor all clients share. */
public final class NetworkLogging {
    public static final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();

    /**
     * The private constructor means only the static field is ever used.
     */
    private NetworkLogging() {
    }
}
