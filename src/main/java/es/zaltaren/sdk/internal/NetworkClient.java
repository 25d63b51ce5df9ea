/*
 * Sends the SDK's HTTP calls through one OkHttpClient. Every public send method checks credentials
 * first, builds the OkHttp request, and hands it to execute. Before a request goes out, execute
 * looks at the token in the shared AuthSession and, if it must be refreshed, first runs
 * withCredentials. withCredentials fetches a token with the session's own httpClient and can
 * trigger a remote-config refresh. Response bodies arrive as strings through StringHttpCallback,
 * and problems with the url or the credentials are reported through the callback.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * OkHttp wrapper that adds auth and logging interceptors and fetches a token before sending when
 * the current one is missing or near expiry.
 */
public class NetworkClient {
    /**
     * Parsed once and reused by sendBody for every JSON request.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Replaced on every buildClient call; execute reads this field at send time, so it always uses
     * the latest client.
     */
    public OkHttpClient client;
    public boolean refreshing;
    public boolean allowInvalidCertificates;
    /**
     * The one session whose authenticator and auth interceptor are installed in the client, and
     * whose lock guards the token request.
     */
    public final AuthSession credentials = new AuthSession();

    public NetworkClient() {
        this.client = buildClient();
    }

    /**
     * NetworkLogging.interceptor is a single static instance, so the level set here applies to
     * every client that adds it.
     */
    public final OkHttpClient buildClient() {
        // Timeouts are 20 s connect, 30 s write, 40 s read; interceptors run in the order added.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).authenticator(this.credentials.authenticator).addInterceptor(new RequestInterceptor()).addInterceptor(new ConnectionInterceptor()).addInterceptor(this.credentials.authInterceptor);
        // Level NONE means the logging interceptor emits nothing.
        NetworkLogging.interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Also stores the new client in the field.
        return this.client = builder.addInterceptor(NetworkLogging.interceptor).addInterceptor(new ResponseInterceptor()).build();
    }

    /**
     * Decides whether a token refresh must come first; either way the request is enqueued
     * asynchronously and the result reaches callback on OkHttp's thread.
     */
    public final void execute(Request request, HttpCallback callback) {
        long now;
        boolean refreshIsNeeded;
        // The token is read under this client's lock, which is a different lock from the one
        // withCredentials takes on the session.
        synchronized (this) {
            // Seconds since the epoch, the unit the comparison below treats expiresAt in.
            now = new Date().getTime() / 1000;
            // Refresh when there is no token or it expires within 10 s; e.g. expiresAt 1000 with
            // now 991 refreshes, since 990 < 991.
            refreshIsNeeded = this.credentials.token == null || this.credentials.token.expiresAt - 10 < now;
        }
        if (refreshIsNeeded) {
            // After a successful refresh the original request is sent; a refresh failure goes to
            // the caller and the request is never sent.
            withCredentials(new RequestCallback.ResponseCallback<String>() {
                @Override
                public void onSuccess(String value) {
                    // The client field is read when the token arrives, not when the refresh began.
                    NetworkClient.this.client.newCall(request).enqueue(callback);
                }

                @Override
                public void onFailure(Error error) {
                    callback.onFailure(error);
                }
            });
        } else {
            this.client.newCall(request).enqueue(callback);
        }
    }

    /**
     * Fails at once without credentials; an unparsable url ends in error 4011 through the callback
     * rather than an exception.
     */
    public void get(String url, Map<String, String> headers, Map<String, String> params, RequestTag requestTag, RequestCallback.ResponseCallback<String> callback) {
        // Without credentials nothing is built or sent, and the failure is delivered
        // synchronously.
        if (!this.credentials.hasCredentials()) {
            callback.onFailure(ApiErrors.invalidCredentials("No credentials set"));
            return;
        }
        // The params map must be non-null, because buildUrl iterates it.
        HttpUrl httpUrl = buildUrl(url, params);
        if (httpUrl == null) {
            reportInvalidUrl(url, callback);
            return;
        }
        Request.Builder builder = new Request.Builder().headers(toHeaders(headers)).url(httpUrl);
        // A tag is attached only when one is given; it is keyed by requestTag.type, so code can
        // later look it up by that class.
        if (requestTag != null) {
            builder.tag(requestTag.type, requestTag.value);
        }
        // StringHttpCallback adapts OkHttp's callback to the caller's string callback.
        execute(builder.build(), new StringHttpCallback(callback));
    }

    /**
     * Starts an asynchronous token fetch; the caller's callback receives the token request's
     * string result, or an invalid-credentials error at once.
     */
    public void withCredentials(final RequestCallback.ResponseCallback<String> callback) {
        AuthSession credentials = this.credentials;
        // Wraps the caller's callback so a successful token fetch also refreshes remote config
        // when enabled; the caller is told first.
        RequestCallback.ResponseCallback<String> future = new RequestCallback.ResponseCallback<String>() {
            @Override
            public void onSuccess(String value) {
                // The caller is notified before the remote-config refresh starts, so it never
                // waits on that refresh.
                callback.onSuccess(value);
                if (ZaltarenSdk.configuration().isUseRemoteConfig()) {
                    Dependencies.remoteConfig.refresh(new RemoteConfigCallback(this));
                }
            }

            @Override
            public void onFailure(Error error) {
                callback.onFailure(error);
            }
        };
        // The credential check and the token request are made under the session's lock.
        synchronized (credentials) {
            if (!credentials.hasCredentials()) {
                // The missing-credentials failure goes straight to the caller's callback, not
                // through the wrapper, so no config refresh follows.
                callback.onFailure(ApiErrors.invalidCredentials("No credentials set"));
            } else {
                Request request = credentials.buildTokenRequest();
                // The token request goes through the session's httpClient, not this.client, and
                // TokenCallback is given the wrapper so that success also triggers the config
                // refresh.
                credentials.httpClient.newCall(request).enqueue(new TokenCallback(credentials, future));
            }
        }
    }

    /**
     * Turns a bad url into an ApiError with code 4011 and the url in DETAILED_MESSAGE.
     */
    public final void reportInvalidUrl(String url, RequestCallback callback) {
        // The exception is never thrown; it only supplies the detail message.
        IllegalStateException e = new IllegalStateException(url + " is not a valid url");
        ErrorInfo.Builder builder = ApiErrors.newErrorBuilder();
        builder.code = 4011;
        builder.message = "Request payload couldn't be constructed properly. Check params are correct.";
        String message = e.getMessage();
        // The detail reads "<url> is not a valid url".
        builder.details.putString("DETAILED_MESSAGE", message);
        callback.onFailure(new ErrorInfo(builder));
    }

    /**
     * Returns null when the url can't be parsed; otherwise each param is appended as a query
     * parameter.
     */
    public final HttpUrl buildUrl(String url, Map<String, String> params) {
        // HttpUrl.parse returns null for anything that isn't an absolute http or https url.
        HttpUrl parsedUrl = HttpUrl.parse(url);
        if (parsedUrl == null) {
            return null;
        }
        HttpUrl.Builder newUrl = parsedUrl.newBuilder();
        // addQueryParameter encodes each pair and appends it after any query already in the url; a
        // url whose query is x=1, given the params {y=2}, ends with x=1&y=2.
        for (Map.Entry<String, String> pathParam : params.entrySet()) {
            newUrl.addQueryParameter(pathParam.getKey(), pathParam.getValue());
        }
        return newUrl.build();
    }

    /**
     * Sends a JSON body with no extra headers or query params; a null body is sent empty without
     * the JSON type.
     */
    public final void sendBody(final String method, final String path, String body, final RequestCallback.ResponseCallback<String> callback) {
        sendRequest(method, path, body, JSON_MEDIA_TYPE.toString(), Collections.emptyMap(), Collections.emptyMap(), callback);
    }

    /**
     * A null body sends an empty body with no content type; an unparsable content type throws
     * IllegalArgumentException instead of reaching the callback.
     */
    public final void sendRequest(final String method, final String path, String body, String contentType, final Map<String, String> headers, final Map<String, String> queryParams, final RequestCallback.ResponseCallback<String> callback) throws IllegalArgumentException {
        // The checks run in this order: credentials, content type (which throws), then url (which
        // reports error 4011).
        if (!this.credentials.hasCredentials()) {
            callback.onFailure(ApiErrors.invalidCredentials("No credentials set"));
            return;
        }
        RequestBody requestBody;
        if (body == null) {
            // An empty byte array with a null media type gives a zero-length body, so OkHttp's
            // method() is always given a body.
            requestBody = RequestBody.create(new byte[0], null);
        } else {
            // The content type is checked only when a body exists.
            MediaType parsedContentType = MediaType.parse(contentType);
            if (parsedContentType == null) {
                throw new IllegalArgumentException("contentType is invalid");
            }
            requestBody = RequestBody.create(body, parsedContentType);
        }
        HttpUrl httpUrl = buildUrl(path, queryParams);
        if (httpUrl == null) {
            reportInvalidUrl(path, callback);
            return;
        }
        // Because a body is always passed, OkHttp's method() throws IllegalArgumentException for
        // GET or HEAD; callers must use a method that permits a body.
        Request.Builder newRequest = new Request.Builder().url(httpUrl).headers(toHeaders(headers)).method(method, requestBody);
        execute(newRequest.build(), new StringHttpCallback(callback));
    }

    /**
     * Each file becomes one form part under the same name, sent as text/plain.
     */
    public void uploadFiles(String path, Map<String, String> formBody, String filesBodyName, List<File> files, final RequestCallback.ResponseCallback<String> callback) {
        // As in the other send methods, missing credentials fail synchronously before any file is
        // read.
        if (!this.credentials.hasCredentials()) {
            callback.onFailure(ApiErrors.invalidCredentials("No credentials set"));
            return;
        }
        // FORM sets multipart/form-data; the form fields are added before the files, and parts are
        // sent in the order added.
        MultipartBody.Builder newReq = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> formParam : formBody.entrySet()) {
            newReq.addFormDataPart(formParam.getKey(), formParam.getValue());
        }
        for (File f : files) {
            // Every file gets text/plain whatever it holds, and its own file name in the part
            // header.
            newReq.addFormDataPart(filesBodyName, f.getName(), RequestBody.create(f, MediaType.parse("text/plain")));
        }
        // Here the path goes straight to Request.Builder, which throws on an invalid url instead
        // of reporting error 4011.
        Request request = new Request.Builder().url(path).post(newReq.build()).build();
        // The upload goes through execute like any other request, so a token refresh may run
        // first.
        execute(request, new StringHttpCallback(callback));
    }

    /**
     * Uses add, so each map entry becomes one header line.
     */
    public final Headers toHeaders(Map<String, String> pathParams) {
        // Headers.Builder.add throws IllegalArgumentException for a name or value with characters
        // it rejects.
        Headers.Builder newHeaders = new Headers.Builder();
        for (Map.Entry<String, String> pathParam : pathParams.entrySet()) {
            newHeaders.add(pathParam.getKey(), pathParam.getValue());
        }
        return newHeaders.build();
    }
}
