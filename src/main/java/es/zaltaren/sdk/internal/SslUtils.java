/*
 * Derives from a given OkHttp client a new one whose TLS checks accept every server certificate
 * chain and every host name, leaving the given client as it was. One trust manager instance is
 * both the only trust manager of the SSLContext and the one handed to OkHttp, so the two agree on
 * which certificates are accepted.
 */
package es.zaltaren.sdk.internal;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/** Switches a client to accepting any certificate, for dashboards with self-signed ones. */
public final class SslUtils {
    private SslUtils() {
    }

    public static OkHttpClient trustAllCertificates(OkHttpClient client) {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[]{trustAll}, new SecureRandom());
            return client.newBuilder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (GeneralSecurityException e) {
            // Checked failures from getInstance or init, such as no TLS provider, become one
            // unchecked exception for the caller.
            throw new IllegalStateException(e);
        }
    }
}
