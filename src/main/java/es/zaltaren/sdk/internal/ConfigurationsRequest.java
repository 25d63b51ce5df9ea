/*
 * Sends the remote configuration request by handing every send to a RemoteConfigFetcher. The
 * fetcher is built from the same client, request config, name and coroutine context as this
 * executor. refresh skips the fetcher: it calls the client directly with the holder's URL, empty
 * headers and empty query parameters, and reports to the given callback.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.utils.Handler;

import java.util.Collections;

import kotlin.coroutines.CoroutineContext;

/** The remote configuration request: {@link RemoteConfigFetcher} (cache per user, then the dashboard). */
public class ConfigurationsRequest extends CachedRequestExecutor<Object> {
    public final DashboardUrlHolder url;
    public final RemoteConfigFetcher fetcher;

    public ConfigurationsRequest(NetworkClient client, DashboardUrlHolder url, RequestConfig requestConfig, String name,
                                 CoroutineContext coroutineContext) {
        super(client, requestConfig, name);
        this.url = url;
        this.fetcher = new RemoteConfigFetcher(client, url, requestConfig, name, coroutineContext);
    }

    @Override
    public void send(Context context, String[] urlArgs, QueryParams queryParams, NetworkOptions options, Handler handler) {
        // Does not call the superclass send, so the fetcher alone handles the URL arguments,
        // query, options and handler.
        fetcher.fetch(context, urlArgs, queryParams, options, handler);
    }

    /** Reloads the configuration from the dashboard into the user's cache. */
    public void refresh(RemoteConfigCallback callback) {
        client.get(url.build(""), Collections.emptyMap(), new QueryParams(), null, callback);
    }
}
