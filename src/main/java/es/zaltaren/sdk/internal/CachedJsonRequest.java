/*
 * send chooses between the cached copy and the dashboard. A network reply comes back through a
 * ResponseListener. On success it goes to store, which writes the body into dataCache. On failure
 * it may fall back to the cache. Cached and fresh text alike are turned into the result by
 * transform, which runs the parser and then the filter.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.utils.Handler;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A GET of JSON data, stored in dataCache under cachePath. CACHE_FIRST answers from the cache
 * when it can; TIMED_CACHE when the copy is younger than the configured cache max age;
 * SERVER_FIRST always asks the dashboard. Without connection the cached copy answers.
 */
public class CachedJsonRequest<T> extends CachedRequestExecutor<T> {
    public final DashboardUrlHolder urlHolder;
    public final String cachePath;
    public final DataCache dataCache;
    public final CacheFilter filter;
    public final JsonObjectParser parser;

    public CachedJsonRequest(NetworkClient client, DashboardUrlHolder urlHolder, String cachePath, DataCache dataCache,
                             CacheFilter filter, RequestConfig requestConfig, JsonObjectParser parser, String name) {
        super(client, requestConfig, name);
        this.urlHolder = urlHolder;
        this.cachePath = cachePath;
        this.dataCache = dataCache;
        this.filter = filter;
        this.parser = parser;
    }

    @Override
    public void send(Context context, String[] urlArgs, QueryParams queryParams, NetworkOptions options, Handler handler) {
        // Using the cache needs a cache, a path and an existing entry. The same flag is the
        // fallback given to ResponseListener, so a failed request only falls back when a copy
        // existed at send time.
        boolean cached = dataCache != null && cachePath != null && dataCache.contains(cachePath);
        // No options, or no strategy, counts as TIMED_CACHE.
        NetworkOptions.CacheStrategy strategy = options == null || options.getCacheStrategy() == null
                ? NetworkOptions.CacheStrategy.TIMED_CACHE : options.getCacheStrategy();
        // If reading the cached copy fails, deliverFromCache returns false and the request goes to
        // the network instead.
        if (cached && strategy == NetworkOptions.CacheStrategy.CACHE_FIRST && deliverFromCache(handler)) {
            return;
        }
        if (cached && strategy == NetworkOptions.CacheStrategy.TIMED_CACHE) {
            // An unknown (null) age is treated as stale. For example, with a cache max age of
            // 60,000 ms, an age of 30,000 answers from the cache and an age of 90,000 asks the
            // dashboard.
            Long age = dataCache.ageMillis(cachePath);
            if (age != null && age < ZaltarenSdk.configuration().getCacheMaxAge() && deliverFromCache(handler)) {
                return;
            }
        }
        // Sent with no extra headers. A null queryParams becomes an empty QueryParams, and urlArgs
        // fill the path template.
        client.get(urlHolder.buildUrl(urlArgs), Collections.emptyMap(), queryParams == null ? new QueryParams() : queryParams,
                null, new ResponseListener(this, cached, handler));
    }

    @Override
    protected boolean deliverFromCache(Handler handler) {
        try {
            // Only dataCache.read can raise the IOException here, because deliverResult reports
            // its own read and parse failures to the handler. So an unreadable copy returns false,
            // while a copy that fails to parse still counts as delivered.
            deliverResult(reader, dataCache.read(cachePath), handler);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Override
    protected void store(ResponseListener listener, String body) {
        // Without a cache or a path, the base class delivers the body directly, unstored.
        if (dataCache == null || cachePath == null) {
            super.store(listener, body);
        } else {
            // The outcome of the write goes to a CacheWriteCallback that carries the listener and
            // the body.
            dataCache.save(cachePath, body, new CacheWriteCallback(listener, body));
        }
    }

    /** The text goes through parser (a top-level array as {"data": array}), then through filter. */
    @Override
    protected Object transform(Object value) throws Exception {
        // Trimming keeps leading whitespace from hiding a top-level '['.
        String text = ((String) value).trim();
        if (parser == null) {
            // Without a parser, the trimmed text itself is the result.
            return text;
        }
        // Empty text is parsed as {} instead of failing. Any other text that does not start with
        // '[' must be a JSON object, or the JSONException reaches deliverResult as a parse error.
        JSONObject json = text.startsWith("[") ? new JSONObject().put("data", new JSONArray(text))
                : new JSONObject(text.isEmpty() ? "{}" : text);
        Object parsed = parser.parse(json);
        return filter == null ? parsed : filter.apply(parsed);
    }
}
