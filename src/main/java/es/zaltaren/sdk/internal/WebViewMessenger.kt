/*
 * Sends typed messages into a WebView page by evaluating window.postMessage.
 */
package es.zaltaren.sdk.internal

import android.webkit.WebView
import es.zaltaren.sdk.directions.DirectionsRequest
import es.zaltaren.sdk.wayfinding.model.NavigationPoint
import org.json.JSONObject

internal class WebViewMessenger(private val webView: WebView) {
    fun postMessageMap(type: String, payload: Map<String, Any?>) {
        postMessage(type, JSONObject(payload).toString())
    }

    fun postMessage(type: String, payload: String) {
        // The payload is put in as raw text, so it must already be a valid JavaScript expression,
        // such as JSON.
        val message = """{type: "$type", payload: $payload}"""
        // The script result is not used
        webView.evaluateJavascript("window.postMessage($message)") { }
    }

    fun startNavigation(
        point: NavigationPoint,
        type: DirectionsRequest.AccessibilityMode?
    ) {
        // The point's map is copied into a mutable map, and "type" is added as the enum name only
        // when a mode is given.
        postMessageMap("navigation.start", point.toMap().toMutableMap().apply {
            if (type != null) put("type", type.name)
        })
    }
}
