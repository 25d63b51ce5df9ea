/*
 * Robolectric tests of the DVCAnura plug-in's openView and closeView actions as JavaScript would
 * call them. openView() sets the camera permission, runs the action and builds the main screen
 * from the intent it started. It then lets the test act on the screen, requires that the screen
 * has finished and returns the message its result produces for the JS callback. Each case checks
 * the error code or success string that callback gets.
 */
package com.torrelio.dvcanura

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager
import android.os.Looper
import com.torrelio.dvcanura.activities.DVCAnuraMainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class DVCAnuraPluginTest {
    /** openView through Cordova, the main screen driven as given, its result handed back; returns the JS message. */
    private fun openView(data: String, camera: Boolean, drive: (ActivityController<DVCAnuraMainActivity>) -> Unit = {}): String {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The permission is set before CordovaHost is built, so it already holds when the first
        // screen starts.
        if (camera) app.grantPermissions(CAMERA) else app.denyPermissions(CAMERA)
        val cordova = CordovaHost()
        val started = cordova.exec("openView", JSONArray().put(data))!!
        val main = Robolectric.buildActivity(DVCAnuraMainActivity::class.java, started.intent).setup()
        drive(main)
        // Every openView case must end with the main screen finishing, and the callback message is
        // read only after that.
        assertTrue(main.get().isFinishing)
        return cordova.answer(started, main.get())
    }

    @Test
    fun openViewEndsAtTheRefusedLicence() {
        assertEquals("F09 $CALLBACK_ID sERROR_SDK_CONFIGURATION", openView(configuration(), camera = true))
        // The camera is denied at start and then granted in the permission dialog, yet the same
        // licence refusal follows.
        val grantedInTheDialog = openView(configuration(), camera = false) {
            val request = shadowOf(it.get()).lastRequestedPermission
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
            // The app is granted the permission before the dialog answer arrives, so later checks
            // agree with it; idle then runs whatever the answer posted to the main looper.
            it.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("F09 $CALLBACK_ID sERROR_SDK_CONFIGURATION", grantedInTheDialog)
    }

    @Test
    fun openViewErrors() {
        // Age 12 and weight 300 both end in ERROR_INITIALIZATION; the first case has no drive
        // step, so the screen finishes without any camera answer.
        assertEquals("F09 $CALLBACK_ID sERROR_INITIALIZATION", openView(configuration(age = 12), camera = false))
        assertEquals("F09 $CALLBACK_ID sERROR_INITIALIZATION", openView(configuration(weight = 300), camera = true))
        val refused = openView(configuration(), camera = false) {
            val request = shadowOf(it.get()).lastRequestedPermission
            it.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        assertEquals("F09 $CALLBACK_ID sERROR_CAMERA_PERMISSION", refused)
        assertEquals("F09 $CALLBACK_ID sERROR_USER_CANCELLED", openView(configuration(), camera = false) { it.get().onBackPressed() })
        val noData = CordovaHost()
        // With no configuration argument no screen is started; the failure arrives straight in the
        // message queue.
        noData.exec("openView", JSONArray())
        assertEquals("F09 $CALLBACK_ID sERROR_INITIALIZATION", noData.message())
    }

    @Test
    fun closeViewFinishesTheTask() {
        val cordova = CordovaHost()
        // closeView finishes the Cordova activity itself and answers S01 with sOK.
        cordova.exec("closeView", JSONArray())
        assertTrue(cordova.activity.isFinishing)
        assertEquals("S01 $CALLBACK_ID sOK", cordova.message())
    }
}
