/*
 * Keeps the credentials and the current bearer token, and offers OkHttp two hooks that use them.
 * authInterceptor adds the token to outgoing requests. authenticator posts the credentials to the
 * token endpoint, stores the token it gets back and retries the failed request once. The token is
 * written under the object's lock and read without the lock through the volatile field. httpClient
 * carries only RequestInterceptor, and it is also the client that fetches new tokens.
 */
package es.zaltaren.sdk.internal;

import java.io.IOException;
import java.util.Date;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credentials (API key or user/password, as a Basic header) and the bearer token the dashboard
 * issues for them.
 */
public class AuthSession {
    public enum AuthType { APIKEY, USERPASS }

    public static class Token {
        public final String value;
        /** Seconds since the epoch. */
        public final long expiresAt;

        public Token(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    public AuthType authType;
    public AuthType sessionAuthType;
    public String email;
    public String apiKey;
    public String credentials;
    /**
     * Volatile because authInterceptor reads it without taking the lock that storeToken and
     * invalidate hold.
     */
    public volatile Token token;
    public OkHttpClient httpClient = newHttpClient();

    /** Adds the bearer token to every request that has no Authorization header. */
    public final Interceptor authInterceptor = chain -> {
        Request request = chain.request();
        // The token is read once into a local, so the null check and the header use the same token
        // even if another thread replaces or clears it in between.
        Token current = token;
        // A request that already carries Authorization, such as the token request with its
        // credentials, is left untouched.
        if (current != null && request.header("Authorization") == null) {
            request = request.newBuilder().header("Authorization", "Bearer " + current.value).build();
        }
        return chain.proceed(request);
    };

    /** On a 401, fetches a new token once and repeats the request with it. */
    public final Authenticator authenticator = (route, response) -> {
        // priorResponse is set when this 401 answers a request that was already a retry, so
        // returning null here stops after one attempt instead of looping. Without credentials
        // there is nothing to ask a token for. Returning null makes OkHttp give up and hand the
        // 401 to the caller.
        if (response.priorResponse() != null || !hasCredentials()) {
            return null;
        }
        // try-with-resources closes the token response. An unsuccessful status or a missing body
        // returns null, so the caller sees the original 401.
        try (Response tokenResponse = httpClient.newCall(buildTokenRequest()).execute()) {
            if (!tokenResponse.isSuccessful() || tokenResponse.body() == null) {
                return null;
            }
            storeToken(new JSONObject(tokenResponse.body().string()));
        } catch (JSONException e) {
            // An Authenticator may only throw IOException, so a malformed token reply is wrapped
            // in one and fails the call.
            throw new IOException(e);
        }
        // The retried request keeps everything from the original except its Authorization header,
        // which now carries the new token.
        return response.request().newBuilder().header("Authorization", "Bearer " + token.value).build();
    };

    public synchronized boolean hasCredentials() {
        return credentials != null;
    }

    /** Drops the token, so the next request asks for a new one. */
    public synchronized void invalidate() {
        token = null;
    }

    public synchronized void storeToken(JSONObject json) throws JSONException {
        // Seconds since the epoch, to match Token.expiresAt. For example, now = 1,000 with no
        // expires_in gives expiresAt = 4,600.
        long now = new Date().getTime() / 1000;
        // A missing access_token throws JSONException and leaves the previous token in place. A
        // missing expires_in counts as 3600 seconds.
        token = new Token(json.getString("access_token"), now + json.optLong("expires_in", 3600));
    }

    public synchronized Request buildTokenRequest() {
        return new Request.Builder()
                .url(ApiUrls.TOKEN.build())
                .header("Authorization", credentials)
                .post(RequestBody.create("{}", NetworkClient.JSON_MEDIA_TYPE))
                .build();
    }

    /**
     * Replaces the client with a new one built the same way. Code that still holds the old
     * instance keeps using it.
     */
    public synchronized void resetHttpClient() {
        httpClient = newHttpClient();
    }

    /**
     * Only RequestInterceptor is attached here. authInterceptor and authenticator are not added by
     * this builder.
     */
    private static OkHttpClient newHttpClient() {
        return new OkHttpClient.Builder().addInterceptor(new RequestInterceptor()).build();
    }
}
