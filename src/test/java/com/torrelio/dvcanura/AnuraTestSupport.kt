/*
 * Shared Robolectric helpers for the DVCAnura plug-in tests. CordovaHost boots the app's Cordova
 * activity and reaches its web view and native-to-JS message queue by reflection. With it a test
 * can exec an action, catch the activity started for a result, feed that result back and read the
 * message meant for the JavaScript callback. The top-level functions build the configuration JSON,
 * call the main screen's REST handlers by reflection, open the measurement screen directly,
 * advance the main looper and collect on-screen texts.
 */
package com.torrelio.dvcanura

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.torrelio.dvcanura.activities.DVCAnuraMainActivity
import com.torrelio.dvcanura.activities.DVCAnuraMeasurementActivity
import com.torrelio.dvcanura.data.initializationData.DVInitializationDataEntity
import com.torrelio.quironsalud.MainActivity
import data.constants.DVCAnuraConstantObject
import org.apache.cordova.CordovaWebView
import org.apache.cordova.NativeToJsMessageQueue
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Callback id passed on every exec; tests expect it inside messages such as S01 DVCAnura1 sOK.
 */
const val CALLBACK_ID = "DVCAnura1"

/** The app's Cordova activity, running the plug-in as its JavaScript bridge does. */
class CordovaHost {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Private fields are read by name, appView on the activity and nativeToJsMessageQueue on the
     * web view, so renaming either breaks every test.
     */
    private val webView: CordovaWebView = ReflectionHelpers.getField(activity, "appView")
    private val queue: NativeToJsMessageQueue = ReflectionHelpers.getField(webView, "nativeToJsMessageQueue")

    /** Calls service DVCAnura; returns the activity the plug-in started for a result, if any. */
    fun exec(action: String, args: JSONArray): IntentForResult? {
        queue.setBridgeMode(0)
        webView.pluginManager.exec("DVCAnura", action, CALLBACK_ID, args.toString())
        // Robolectric removes the entry it returns, and the result is null when the action started
        // nothing.
        return shadowOf(activity).nextStartedActivityForResult
    }

    /** Hands the finished screen's result back to Cordova; returns the message for the JS callback ("S01 id s..." / "F09 id s..."). */
    fun answer(started: IntentForResult, screen: Activity): String {
        // The original request intent, together with the finished screen's result code and data,
        // is delivered as an activity result.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        return message()
    }

    /** The next message for a JS callback, without its length prefix. */
    fun message(): String = queue.popAndEncode(false)!!.substringAfter(" ")
}

/**
 * height is written as a JSON string while weight and age are numbers, so height = "175.5" yields
 * "height":"175.5".
 */
fun configuration(age: Int = 40, weight: Int = 81, height: String = "180") = """{"user":{"height":"$height","weight":$weight,"age":$age,"gender":"male",
    "smoking":true,"diabetes":"type2"},"application":{"bundleIdentifier":"com.torrelio.quironsalud","displayName":"Quironsalud",
    "version":"4.18","deviceType":"android","licensing":{"licenseKey":"key-1","studyID":"study-1"},"logo":"logo.png"}}"""

/** Calls the handler that DVCAnuraMainActivity's REST listener routes this request id to. */
fun restResult(main: DVCAnuraMainActivity, request: Int, json: String) {
    // Only 705, 805 and 806 are mapped, and any other id fails on !!; the handlers are private,
    // hence isAccessible before invoke.
    val handler = mapOf(705 to "onResultRegisterLicense", 805 to "onResultGetStudyFile", 806 to "onResultGetStudyHash")[request]!!
    DVCAnuraMainActivity::class.java.getDeclaredMethod(handler, String::class.java).apply { isAccessible = true }.invoke(main, json)
}

fun measurementScreen(height: String = "180"): ActivityController<DVCAnuraMeasurementActivity> {
    // The static study bytes are set before the screen is built, so they are in place when setup
    // runs the screen's lifecycle.
    DVCAnuraConstantObject.studyFileBase64 = "study".toByteArray()
    val intent = Intent(RuntimeEnvironment.getApplication(), DVCAnuraMeasurementActivity::class.java)
        .putExtra("device_token", "device-token")
        .putExtra("initialization_data_key", Gson().fromJson(configuration(height = height), DVInitializationDataEntity::class.java))
    return Robolectric.buildActivity(DVCAnuraMeasurementActivity::class.java, intent).setup()
}

/** Lets the clock run (the face tracker works on its own thread) until the activity finishes, or until done. */
fun runUntilFinished(activity: Activity, seconds: Int = 90, done: () -> Boolean = { activity.isFinishing }) {
    // Each of seconds × 10 rounds advances the looper clock 100 ms and sleeps 2 ms of real time
    // for the tracker thread, so 90 gives at most 900 rounds. Timing out returns silently, so
    // callers must assert afterwards.
    repeat(seconds * 10) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(2)
    }
}

fun texts(activity: Activity): List<String> {
    // Depth-first from the decor view, so buttons, being TextViews, count too, and texts come back
    // in view-tree order.
    fun walk(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
        else -> emptyList()
    }
    return walk(activity.window.decorView)
}
