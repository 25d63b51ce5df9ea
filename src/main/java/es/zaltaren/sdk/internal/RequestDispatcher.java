/*
 * Moves a CachedRequestExecutor send onto the given executor, resolving default network options
 * first.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.utils.Handler;

import java.util.concurrent.Executor;

/** Sends requests on its executor (one for data, one for images), so callers never block. */
public class RequestDispatcher {
    public final Executor executor;

    public RequestDispatcher(Executor executor) {
        this.executor = executor;
    }

    public void execute(NetworkOptions options, Handler handler, CachedRequestExecutor request, String[] urlArgs, Context context) {
        // Without query parameters, an empty QueryParams is passed rather than null.
        executeWithQuery(options, handler, request, urlArgs, new QueryParams(), context);
    }

    public void executeWithQuery(final NetworkOptions options, final Handler handler, final CachedRequestExecutor request,
                                 final String[] urlArgs, final QueryParams queryParams, final Context context) {
        // Null options are replaced on the calling thread before the hand-off; the send, and
        // whatever it does with handler, runs on the executor.
        final NetworkOptions resolved = options == null ? NetworkOptionsProvider.defaultNetworkOptions() : options;
        executor.execute(() -> request.send(context, urlArgs, queryParams, resolved, handler));
    }
}
