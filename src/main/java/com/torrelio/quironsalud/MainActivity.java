/*
 * Hosts a Cordova web app and gives its page scripts a small native bridge. onCreate loads the
 * launch page, exposes WebAppInterface to scripts under the name SERVICES, and registers a back
 * callback that closes the activity and then calls the page's app.onBackKeyDown(). The bridge
 * reports whether Google Play services is usable, and whether an HTTPS connection succeeds once
 * the private helper has added certificate transparency checks to its hostname verification.
 */
package com.torrelio.quironsalud;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import com.appmattus.certificatetransparency.CTHostnameVerifierBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // Only a launch intent carrying a true cdvStartInBackground extra sends the task to the
        // back; a missing extras bundle leaves the activity in front.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        loadUrl(launchUrl);

        // The bridge needs the engine's WebView, which is fetched after loadUrl has set up
        // appView.
        WebView webView = (WebView) appView.getEngine().getView();
        webView.addJavascriptInterface(new WebAppInterface(this), "SERVICES");

        OnBackPressedCallback callback = new OnBackPressedCallback(
                true // default to enabled
        ) {
            @Override
            public void handleOnBackPressed() {


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // This new dispatcher has no callbacks of its own, so onBackPressed falls
                    // through to its fallback and calls finish().
                    OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(() -> finish());
                    dispatcher.onBackPressed();

                } else {
                    finish();
                }
                // Notifica manualmente la pulsación de atrás a la aplicación web
                webView.evaluateJavascript("app.onBackKeyDown();", null);
            }
        };
        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            finish();
        }
    }

    private void enableCertificateTransparencyChecks(HttpURLConnection client) {
        if (client instanceof HttpsURLConnection) {

            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) client;
            // Wraps the connection's current hostname verifier, so certificate transparency is
            // checked for the two listed hosts on top of the normal hostname check.
            httpsURLConnection.setHostnameVerifier(new CTHostnameVerifierBuilder(httpsURLConnection.getHostnameVerifier())

                    .includeHost("health-group-es.example")
                    .includeHost("health-group-com.example")

                    .build());

        }
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public boolean isGooglePlayAvailable() {

            // True only for ConnectionResult.SUCCESS; every other status, such as a missing or
            // outdated install, gives false.
            return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this) == ConnectionResult.SUCCESS);
        }
        @JavascriptInterface
        public boolean isCertificateTransparencyValid(String urlStr) {
            boolean result=false;
            try {
                URL url = new URL(urlStr);
                if ("https".equalsIgnoreCase(url.getProtocol())) {
                    HttpURLConnection connection = (HttpURLConnection)    url.openConnection();
                    if (connection instanceof HttpsURLConnection) {
                        enableCertificateTransparencyChecks(connection);
                        connection.connect();
                        result=true;
                        connection.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
            return result;
        }
    }
}
