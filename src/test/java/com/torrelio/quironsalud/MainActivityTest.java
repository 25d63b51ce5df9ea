/*
 * Robolectric tests that build the activity and reach its page through the WebView it puts first
 * in the content frame, checking the launch URL, the SERVICES JavaScript interface, the
 * start-in-background extra, the Play check, the certificate transparency check and back handling
 * on two SDK levels. The webView and services helpers only work after setup() has created that
 * view.
 */
package com.torrelio.quironsalud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Casts the content frame's child at index 0; if another view is ever added ahead of the
   * WebView, this cast fails.
   */
  static WebView webView(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static MainActivity.WebAppInterface services(MainActivity activity) {
    // Reads back the object the activity registered with addJavascriptInterface under the name
    // SERVICES; null means nothing was registered under that name.
    return (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("SERVICES");
  }

  @Test
  public void startsLoadingTheLaunchPageWithServicesAndCanStartInBackground() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("https://localhost/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
    assertTrue(services(activity) != null);
    assertFalse(shadowOf(activity).isTaskMovedToBack());

    // With the cdvStartInBackground extra set to true, setup moves the task to the back, which the
    // plain launch above does not do.
    Intent background = new Intent().putExtra("cdvStartInBackground", true);
    MainActivity hidden = Robolectric.buildActivity(MainActivity.class, background).setup().get();
    assertTrue(shadowOf(hidden).isTaskMovedToBack());
  }

  @Test
  public void googlePlayIsUnavailableWithoutPlayServices() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertFalse(services(activity).isGooglePlayAvailable());
  }

  @Test
  public void certificateTransparencyCheckConnectsOnlyOverHttps() throws Exception {
    MainActivity.WebAppInterface services = services(Robolectric.buildActivity(MainActivity.class).setup().get());
    HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(
        new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
    server.createContext("/", exchange -> { exchange.sendResponseHeaders(204, -1); exchange.close(); });
    server.start();
    // The default socket factory is shared by the whole process, so it is saved here and restored
    // in finally; otherwise later tests would trust this certificate.
    SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    int closedPort;
    // The socket binds a free port and is closed at once, so nothing listens there and a
    // connection to it is refused.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    try {
      int port = server.getAddress().getPort();
      // Only HTTPS to the running server passes; plain HTTP, an unparseable string and a refused
      // port all return false.
      assertTrue(services.isCertificateTransparencyValid("https://127.0.0.1:" + port + "/"));
      assertFalse(services.isCertificateTransparencyValid("http://127.0.0.1:" + port + "/"));
      assertFalse(services.isCertificateTransparencyValid("not a url"));
      assertFalse(services.isCertificateTransparencyValid("https://127.0.0.1:" + closedPort + "/"));
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(previous);
      server.stop(0);
    }
  }

  @Test
  public void backTellsTheWebAppAndFinishes() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.onBackPressed();
    assertEquals("app.onBackKeyDown();", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    assertTrue(activity.isFinishing());

    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is a static field shared by every test, so it is lowered to S_V2 for the older back
    // path and put back in finally; both paths must send the same script and finish.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
    try {
      MainActivity older = Robolectric.buildActivity(MainActivity.class).setup().get();
      older.onBackPressed();
      assertEquals("app.onBackKeyDown();", shadowOf(webView(older)).getLastEvaluatedJavascript());
      assertTrue(older.isFinishing());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
