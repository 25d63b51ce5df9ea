/*
 * Checks the JavaScript that WebViewMessenger evaluates in a Robolectric WebView. Each message
 * becomes a call to window.postMessage({type: ..., payload: ...}). lastMessage() reads the
 * shadow's last evaluated script and parses the object literal inside it as JSON, so the
 * navigation payload can be checked field by field.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.internal.WebViewMessenger;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.wayfinding.model.NavigationPoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapViewerMessagesTest {
    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());
    private final WebViewMessenger messenger = new WebViewMessenger(webView);

    /** The message the map viewer last got, read as the object literal handed to window.postMessage. */
    private JSONObject lastMessage() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertEquals("window.postMessage(", script.substring(0, "window.postMessage(".length()));
        // Drops the prefix and the closing parenthesis. The org.json parser accepts the unquoted
        // keys type and payload.
        return new JSONObject(script.substring("window.postMessage(".length(), script.length() - 1));
    }

    /** A message reaches the page's window.postMessage with its type and payload. */
    @Test
    public void postsAMessageToTheWebView() {
        messenger.postMessage("map.select", "{\"poi\":\"p1\"}");
        assertEquals("window.postMessage({type: \"map.select\", payload: {\"poi\":\"p1\"}})",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    /** navigation.start carries the point's map, plus the accessibility mode only when one is given. */
    @Test
    public void startsNavigationWithTheOptionalAccessibilityMode() throws Exception {
        // A point on floor "2" with only a geographic coordinate, with POI "p2" as the target.
        NavigationPoint target = new NavigationPoint(new Point("b1", "2", new Coordinate(40.5, -3.5), null), "p2");

        messenger.startNavigation(target, DirectionsRequest.AccessibilityMode.ONLY_ACCESSIBLE);
        JSONObject message = lastMessage();
        assertEquals("navigation.start", message.getString("type"));
        JSONObject payload = message.getJSONObject("payload");
        // The POI identifier is sent as navigationTo, next to the point's floor and coordinates.
        assertEquals("p2", payload.getString("navigationTo"));
        assertEquals("2", payload.getString("floorIdentifier"));
        assertEquals(40.5, payload.getDouble("latitude"), 1e-9);
        // The mode's name travels under the payload key "type".
        assertEquals("ONLY_ACCESSIBLE", payload.getString("type"));

        messenger.startNavigation(target, null);
        assertFalse(lastMessage().getJSONObject("payload").has("type"));
        // The earlier call with a mode left nothing behind in the point's own map.
        assertFalse(target.toMap().containsKey("type"));
    }
}
