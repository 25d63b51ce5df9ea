/*
 * Covers how Configuration sets credentials, the dashboard URL and certificate checking, and how
 * the session token they produce behaves. The DataSide.Sdk rule starts with no credentials, so
 * each test signs in on its own. Tests inspect and replace the token directly through
 * config.networkClient.credentials, then fetch buildings to see whether a request was made,
 * renewed or refused.
 */
package es.zaltaren.sdk;

import static es.zaltaren.sdk.DataSide.api;
import static es.zaltaren.sdk.DataSide.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.AuthSession;
import es.zaltaren.sdk.internal.Building;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.dashboard.DashboardStandIn;

/** Configure and authenticate. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationAuthTest {
    @Rule public final DataSide.Sdk sdk = new DataSide.Sdk(null);
    private Configuration config;

    @Before
    public void setUp() throws Exception {
        config = ZaltarenSdk.configuration();
    }

    /** The number of buildings, or the error. */
    private Object buildings(CacheStrategy strategy) {
        DataSide.Result<List<Building>> result = new DataSide.Result<>();
        api().fetchBuildings(options(strategy, false), result);
        Object value = result.await();
        // Unlike CartographyTest, the Error itself is returned here, so a test can read its code
        // and extras.
        return value instanceof List ? ((List<?>) value).size() : value;
    }

    private AuthSession session() {
        return config.networkClient.credentials;
    }

    @Test
    public void userPassSignsInThenLogsOut() {
        config.setUserPass("ana@example.com", "secret");
        assertEquals("ana@example.com", config.currentEmailAccount());
        assertEquals(1, buildings(CacheStrategy.SERVER_FIRST));
        // logout returns true at once, but the account is cleared in the background, so the test
        // waits for currentEmailAccount to become null.
        assertTrue(api().logout(new DataSide.Result<>()));
        DataSide.waitFor(() -> config.currentEmailAccount() == null);
        assertEquals(401, ((Error) buildings(CacheStrategy.SERVER_FIRST)).getCode());
    }

    @Test
    public void emptyCredentialsAndNegativeAgeAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> config.setApiKey(""));
        assertThrows(IllegalArgumentException.class, () -> config.setApiKey(null));
        assertThrows(IllegalArgumentException.class, () -> config.setUserPass("", "secret"));
        assertThrows(IllegalArgumentException.class, () -> config.setUserPass("ana@example.com", null));
        assertThrows(IllegalArgumentException.class, () -> config.setCacheMaxAge(-1, TimeUnit.SECONDS));
        // Rejected calls leave no account behind.
        assertNull(config.currentEmailAccount());
    }

    /** The user is named from the key's hash; the same key keeps the session, another key resets it. */
    @Test
    public void apiKeyNamesTheUserAndAChangedKeyResetsTheSession() {
        config.setApiKey("key-one");
        // The user is named from the key's hashCode printed as eight hex digits; %08x prints a
        // negative hash unsigned, for example -1 as ffffffff.
        String user = String.format("sdk-user+%08x@internal.example", "key-one".hashCode());
        assertEquals(user, config.currentEmailAccount());
        buildings(CacheStrategy.SERVER_FIRST);
        AuthSession.Token token = session().token;
        config.setApiKey("key-one");
        // Setting the same key again keeps the very same Token instance, not merely an equal one.
        assertSame(token, session().token);
        config.setApiKey("key-two");
        assertNull(session().token);
        assertNotEquals(user, config.currentEmailAccount());
    }

    /** A token that expires within 10 s is fetched again before the request; a later one is kept. */
    @Test
    public void tokenIsRenewedShortlyBeforeItExpires() {
        config.setApiKey("key-one");
        buildings(CacheStrategy.SERVER_FIRST);
        // Token expiry is held in epoch seconds, so the current time is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        String first = session().token.value;
        // An expiry 60 s away is outside the 10 s margin, so the next request keeps the token.
        session().token = new AuthSession.Token(first, now + 60);
        buildings(CacheStrategy.SERVER_FIRST);
        assertEquals(first, session().token.value);
        // An expiry 9 s away falls inside the margin, so a new token is fetched before the
        // request, and the request still succeeds.
        session().token = new AuthSession.Token(first, now + 9);
        assertEquals(1, buildings(CacheStrategy.SERVER_FIRST));
        assertNotEquals(first, session().token.value);
    }

    /** Without credentials nothing is sent: the answer is 401 even with the dashboard down. */
    @Test
    public void noCredentialsFailWithoutARequest() {
        sdk.dashboard.stop();
        Error error = (Error) buildings(CacheStrategy.SERVER_FIRST);
        assertEquals(401, error.getCode());
        // 401 rather than 3001 with the dashboard stopped shows that no connection was attempted.
        assertEquals("No credentials set", error.getExtras().getString("DETAILED_MESSAGE"));
    }

    /** Another dashboard: the token is dropped and the caches move to that dashboard's folder. */
    @Test
    public void newDashboardUrlResetsTokenAndCaches() throws Exception {
        config.setApiKey("key-one");
        buildings(CacheStrategy.SERVER_FIRST);
        DashboardStandIn other = DashboardStandIn.start();
        config.setDashboardURL(other.url());
        assertNull(session().token);
        other.stop();
        // The new dashboard's cache folder is empty and its server is down, so CACHE_FIRST fails
        // with 3001.
        assertEquals(3001, ((Error) buildings(CacheStrategy.CACHE_FIRST)).getCode());
        config.setDashboardURL(sdk.dashboard.url());
        sdk.dashboard.stop();
        // Switching back brings back the first dashboard's folder, which answers from the cache
        // while its server is stopped.
        assertEquals(1, buildings(CacheStrategy.CACHE_FIRST));
    }

    /** A dashboard with a self-signed certificate is reached only while invalid certificates are allowed. */
    @Test
    public void invalidCertificatesSwitchSwapsTheClients() throws Exception {
        File keyStore = new File(RuntimeEnvironment.getApplication().getCacheDir(), "standin.p12");
        // keytool creates a PKCS12 store holding a self-signed RSA key for CN=localhost, valid for
        // two days; exit code 0 confirms that it was written.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA",
                "-alias", "standin", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        DashboardStandIn https = DashboardStandIn.startHttps(keyStore, "secret".toCharArray());
        try {
            config.setDashboardURL(https.url());
            config.setApiKey("key-one");
            // The default client rejects the self-signed certificate; only after
            // allowInvalidSSLCertificate(true) does the same request succeed.
            assertTrue(buildings(CacheStrategy.SERVER_FIRST) instanceof Error);
            config.allowInvalidSSLCertificate(true);
            assertTrue(config.isAllowInvalidSSLCertificate());
            assertEquals(1, buildings(CacheStrategy.SERVER_FIRST));
            config.allowInvalidSSLCertificate(false);
            assertFalse(config.isAllowInvalidSSLCertificate());
        } finally {
            https.stop();
        }
    }
}
