/*
 * Fetches a file over HTTP into a FileCache and delivers it through the executor's stream reader.
 * A send tries the cached file first unless the options ask for SERVER_FIRST. Otherwise it
 * requires credentials, sends a GET, writes a successful body to the cache and delivers from
 * there. Without a cache or file name, the body is delivered straight from the response.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file (image, icon, model) to fileCache under fileName, unless it is there already
 * and the strategy is not SERVER_FIRST; the file is then read with the given strategy.
 */
public class FileDownloadRequest<T> extends CachedRequestExecutor<T> {
    public final String url;
    public final String fileName;
    public final FileCache fileCache;

    public FileDownloadRequest(NetworkClient client, String url, String fileName, FileCache fileCache,
                               StreamReaderStrategy<T> strategy, String name) {
        super(client, strategy, name);
        this.url = url;
        this.fileName = fileName;
        this.fileCache = fileCache;
    }

    private boolean cached() {
        return fileCache != null && fileName != null && fileCache.contains(fileName);
    }

    @Override
    public void send(Context context, String[] urlArgs, QueryParams queryParams, NetworkOptions options, final Handler handler) {
        final boolean cached = cached();
        // Null options count as cache-first. If reading the cached file fails, deliverFromCache
        // returns false and the request goes to the network.
        if (cached && (options == null || options.getCacheStrategy() != NetworkOptions.CacheStrategy.SERVER_FIRST)
                && deliverFromCache(handler)) {
            return;
        }
        // Credentials are checked only after the cache could not answer, so cached files are
        // served even without them.
        if (!client.credentials.hasCredentials()) {
            handler.onFailure(ApiErrors.invalidCredentials("No credentials set"));
            return;
        }
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            client.reportInvalidUrl(url, new ResponseListener(this, false, handler));
            return;
        }
        final FileDownloadRequest<T> self = this;
        client.execute(request, new HttpCallback() {
            @Override
            public void onFailure(Error error) {
                deliverError(error, cached, handler);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early
                // returns.
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        // An HTTP 401 becomes an invalid-credentials error. Any other failing
                        // status, or a missing body, becomes an HTTP error with the code, URL and
                        // message.
                        onFailure(r.code() == 401 ? ApiErrors.invalidCredentials("")
                                : ApiErrors.httpError(r.code(), url, "GET", r.message()));
                        return;
                    }
                    if (fileCache == null || fileName == null) {
                        self.deliverResult(reader, r.body().byteStream(), handler);
                        return;
                    }
                    fileCache.write(fileName, r.body().byteStream());
                } catch (IOException e) {
                    handler.onFailure(ApiErrors.ioError(e));
                    return;
                }
                // Reached only after a successful cache write. The file is read back, so cached
                // and fresh results go through the same reader.
                deliverFromCache(handler);
            }
        });
    }

    @Override
    protected boolean deliverFromCache(Handler handler) {
        try {
            deliverResult(reader, fileCache.read(fileName), handler);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
