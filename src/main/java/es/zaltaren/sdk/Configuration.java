/*
 * Holds the SDK's runtime settings and applies them to shared objects. Credentials go into the
 * NetworkClient's AuthSession and then trigger per-user storage initialisation. Certificate
 * handling is switched on the client held by MapDataApi, and the dashboard URL lives in the static
 * DashboardSettings.current. Mutators are synchronized on this instance and then take the lock of
 * the object they change, so other holders of that lock see either the old values or the full new
 * set. Cache age is kept in milliseconds, and the remote-config and external-location flags are
 * plain fields with no locking.
 */
package es.zaltaren.sdk;

import android.content.Context;

import es.zaltaren.sdk.internal.AuthSession;
import es.zaltaren.sdk.internal.ConfigStorage;
import es.zaltaren.sdk.internal.ConfigStorageImpl;
import es.zaltaren.sdk.internal.DashboardSettings;
import es.zaltaren.sdk.internal.Dependencies;
import es.zaltaren.sdk.internal.MapDataApi;
import es.zaltaren.sdk.internal.NetworkClient;
import es.zaltaren.sdk.internal.SslUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;

/**
 * <p>Provides configuration methods for API communications</p>
 */
public class Configuration {

    public final MapDataApi internalConfig;
    public final NetworkClient networkClient;
    public final ConfigStorage storage;
    /**
     * Milliseconds; the constructor sets 3,600,000 (one hour) through setCacheMaxAge.
     */
    public long cacheMaxAge;
    public boolean useRemoteConfig = true;
    public boolean useExternalLocations;

    public Configuration(MapDataApi internalConfig, NetworkClient networkClient, ConfigStorage storage) {
        this.internalConfig = internalConfig;
        this.networkClient = networkClient;
        this.storage = storage;
        // Goes through the validating setter so the default gets the same millisecond conversion
        // as caller values.
        setCacheMaxAge(1, TimeUnit.HOURS);
        useExternalLocations = false;
    }


    /**
     * Overrides the Api Key for authentication.
     *
     * @param apiKeyUsername ignored.
     * @param apiKeyPassword the API Key used to access your dashboard account.
     * @deprecated Apply the apiKey through {@link #setApiKey(String)}
     */
    @Deprecated
    public synchronized boolean setApiKey(String apiKeyUsername, String apiKeyPassword) {
        // The username argument is discarded; only the password is used as the key.
        return setApiKey(apiKeyPassword);
    }

    /**
     * Overrides the Api Key for authentication.
     *
     * @param apiKey the API Key used to access your dashboard account.
     */
    public synchronized boolean setApiKey(String apiKey) {
        if (apiKey == null || apiKey.length() == 0)
            throw new IllegalArgumentException("apiKey was null or empty");
        // Create a username from the apiKey hashcode.
        String username = String.format("sdk-user+%08x@internal.example",
                ((long) apiKey.hashCode()) & 0xffffffffL);

        // Set user credentials.
        AuthSession session = networkClient.credentials;
        // Locks the session itself, on top of the lock on this Configuration, so the auth type,
        // email, key and encoded credentials are replaced together.
        synchronized (session) {
            String credentials = Credentials.basic(username, apiKey);
            // Only a change of Basic credentials invalidates the session; repeating the same key
            // keeps the existing session.
            if (!credentials.equals(session.credentials)) {
                session.invalidate();
                session.sessionAuthType = session.authType = AuthSession.AuthType.APIKEY;
                session.email = username;
                session.apiKey = apiKey;
                session.credentials = credentials;
            }
        }
        ((ConfigStorageImpl) storage).initForUser(username);
        return true;
    }

    /**
     * Tells if the current {@link Configuration} is allowing invalid SSL certificates
     *
     * @return true if the current {@link Configuration} is allowing invalid SSL certificates. False otherwise
     */
    public boolean isAllowInvalidSSLCertificate() {
        boolean allowingForTls;
        synchronized (internalConfig) {
            allowingForTls = internalConfig.apiClient.allowInvalidCertificates;
        }
        return allowingForTls;
    }

    /**
     * Allows or disallows https requests with an invalid SSL certificate
     *
     * @param allow true to accept invalid SSL certificates, false to reject them.
     * @return true if the boolean was set.
     */
    public synchronized boolean allowInvalidSSLCertificate(boolean allow) {
        synchronized (internalConfig) {
            NetworkClient client = internalConfig.apiClient;
            synchronized (client) {
                if (allow) {
                    client.client = SslUtils.trustAllCertificates(client.client);
                    client.allowInvalidCertificates = true;
                } else {
                    client.client = client.buildClient();
                    client.allowInvalidCertificates = false;
                }
                AuthSession session = client.credentials;
                synchronized (session) {
                    if (allow) {
                        session.httpClient = SslUtils.trustAllCertificates(session.httpClient);
                    } else {
                        session.resetHttpClient();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Modify the cache's maxAge.
     *
     * @param maxAge   a non-negative number. Default is 1 HOUR.
     * @param timeUnit {Seconds, Minutes, Hours, Days, ...}
     */
    public synchronized boolean setCacheMaxAge(final long maxAge, final TimeUnit timeUnit) {
        if (maxAge < 0) throw new IllegalArgumentException("maxAge was a negative number");
        if (timeUnit == null) throw new IllegalArgumentException("timeUnit was null");
        // TimeUnit.toMillis saturates at Long.MAX_VALUE instead of overflowing, so a huge number
        // of days yields Long.MAX_VALUE; zero is allowed and stored as 0.
        this.cacheMaxAge = timeUnit.toMillis(maxAge);
        return true;
    }

    /**
     * Get the cache's maxAge.
     *
     * @return cacheMaxAge, in milliseconds.
     */
    public long getCacheMaxAge() {
        return cacheMaxAge;
    }

    @Deprecated
    public String getLanguage() {
        return "";
    }

    @Deprecated
    public void setLanguage(String language) {
    }

    @Deprecated
    public void setLanguageFromSystem(Context context) {
    }

    /**
     * @return dashboard custom server url.
     */
    public synchronized String getDashboardURL() {
        // Reads the process-wide DashboardSettings.current, so every Configuration sees the same
        // URL.
        return DashboardSettings.current.getDashBoardUrl();
    }

    /**
     * @param dashboardURL Specific dashboard custom server url.
     */
    public synchronized void setDashboardURL(String dashboardURL) {
        // A null URL is ignored silently rather than rejected.
        if (dashboardURL == null) {
            return;
        }
        DashboardSettings.Settings settings = DashboardSettings.current;
        // Setting the URL already in use returns early, so dependencies are rebuilt only on an
        // actual change.
        if (dashboardURL.equals(settings.getDashBoardUrl())) {
            return;
        }
        settings.dashBoardUrl = dashboardURL;
        // Rebuilds the shared dependencies against the new URL after the stored value has been
        // replaced.
        Dependencies.resetDependencies(dashboardURL);
    }

    /**
     * Get the current email account registered in the Url configured
     *
     * @return Email registered.
     */
    public synchronized String currentEmailAccount() {
        // Reads the email from the session without taking its lock; after setApiKey this is the
        // derived username.
        return networkClient.credentials.email;
    }

    /**
     * <p>Overrides the user and password for authentication.</p>
     *
     * @param email    the email used by both dashboard web access and android api access.
     * @param password the password used by both dashboard web access and android api access.
     */
    public synchronized boolean setUserPass(String email, String password) {
        if (email == null || email.length() == 0)
            throw new IllegalArgumentException("email was null or empty");
        if (password == null || password.length() == 0)
            throw new IllegalArgumentException("password was null or empty");

        // Update user credentials.
        AuthSession session = networkClient.credentials;
        synchronized (session) {
            String credentials = Credentials.basic(email, password);
            // As with the API key, the session is invalidated only when the encoded email and
            // password differ from the stored ones.
            if (!credentials.equals(session.credentials)) {
                session.invalidate();
                session.sessionAuthType = session.authType = AuthSession.AuthType.USERPASS;
                session.email = email;
                session.credentials = credentials;
            }
        }
        ((ConfigStorageImpl) this.storage).initForUser(email);
        return true;
    }

    /**
     * Plain field write with no synchronization, unlike the credential and cache setters.
     */
    public void setUseRemoteConfig(boolean useRemoteConfig) {
        this.useRemoteConfig = useRemoteConfig;
    }

    public boolean isUseRemoteConfig() {
        return useRemoteConfig;
    }

    public boolean getUseExternalLocaltions() {
        return useExternalLocations;
    }

    @SuppressWarnings("unused")
    public void useExternalLocations(boolean useExternalLocations) {
        this.useExternalLocations = useExternalLocations;
    }
}
