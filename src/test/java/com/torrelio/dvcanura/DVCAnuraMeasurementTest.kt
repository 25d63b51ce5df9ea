/*
 * Robolectric tests of the measurement screen. One path runs openView through Cordova up to a
 * finished measurement and checks the JS callback's values. The others build the screen directly,
 * feed it hand-made partial, final, constraint and error callbacks, and read the outcome from the
 * screen's texts or from its result code and error extra. result() fabricates MeasurementResults
 * whose results list holds references to the result itself.
 */
package com.torrelio.dvcanura

import ai.dordevik.anurasdk.core.result.MeasurementResults
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.dfx.ConstraintResult.ConstraintStatus
import android.app.Activity
import android.util.Base64
import com.torrelio.dvcanura.activities.DVCAnuraMainActivity
import com.torrelio.dvcanura.activities.DVCAnuraMeasurementActivity
import com.torrelio.dvcanura.data.error.DVMeasurementError
import com.torrelio.quironsalud.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DVCAnuraMeasurementTest {
    /**
     * For result(2, -5.0, false) the HR_BPM channel holds -100 (heart rate -1 × 100) and results
     * holds three copies; all sets how many copies, so an order below all - 1 marks a result that
     * is not the last.
     */
    private fun result(order: Int, snr: Double, good: Boolean, heartRate: Double = -1.0, all: Int = order + 1): MeasurementResults {
        val results = ArrayList<MeasurementResults>()
        val channel = MeasurementResults.ChannelValue(listOf((heartRate * 100).toFloat()), listOf())
        return MeasurementResults("m", order, snr, good, heartRate, 100, mapOf("HR_BPM" to channel), results)
            .also { r -> repeat(all) { results.add(r) } }
    }

    /**
     * Reads the error extra of the result Intent, which exists only once the screen has set a
     * result.
     */
    private fun DVCAnuraMeasurementActivity.error() = shadowOf(this).resultIntent.getSerializableExtra("error")

    /** openView through Cordova; behind the licence, the REST results (705, 805) open the measurement screen. */
    private class Run {
        // Fields initialise in order: the exec yields the openView intent, the main screen is
        // built from it, the licence (705) and study file (805) responses make it start the
        // measurement screen, and that intent builds screen.
        val cordova = CordovaHost()
        val opened = cordova.exec("openView", JSONArray().put(configuration()))!!
        val main: DVCAnuraMainActivity = Robolectric.buildActivity(DVCAnuraMainActivity::class.java, opened.intent).setup().get()
        val measuring = main.let {
            restResult(it, 705, """{"DeviceID":"device-1","Token":"device-token"}""")
            val study = Base64.encodeToString("study file".toByteArray(), Base64.DEFAULT)
            restResult(it, 805, """{"ConfigFile":"$study","MD5Hash":"hash-1"}""")
            shadowOf(it).nextStartedActivityForResult
        }
        val screen = Robolectric.buildActivity(DVCAnuraMeasurementActivity::class.java, measuring.intent).setup()

        /** The screen's result handed to the main screen, and the main screen's to Cordova: the JS callback's message. */
        fun answer(): String {
            // The result travels two hops: from the measurement screen to the main screen, then
            // from the main screen to Cordova.
            shadowOf(main).receiveResult(measuring.intent, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
            return cordova.answer(opened, main)
        }
    }

    @Test
    fun measurementResultReachesTheJsCallback() {
        val run = Run()
        runUntilFinished(run.screen.get())
        // The screen is paused only after it has finished, as leaving it would.
        run.screen.pause()
        assertEquals(6, shadowOf(run.screen.get()).resultCode)
        val js = run.answer()
        assertTrue(js, js.startsWith("S01 $CALLBACK_ID s"))
        val values = JSONObject(js.substringAfter(" s"))
        // HR_BPM must fall within 1.5 of 72, i.e. 70.5 to 73.5.
        assertEquals(72.0, values.getDouble("HR_BPM"), 1.5)
        assertTrue(values.getDouble("SNR") > 0)
    }

    @Test
    fun decimalHeightStartsTheMeasurement() {
        val screen = measurementScreen(height = "175.5").get()
        // Waits up to 30 s for "--" to appear; the decimal height must not end the screen before
        // then.
        runUntilFinished(screen, 30) { "--" in texts(screen) }
        assertTrue("--" in texts(screen))
    }

    @Test
    fun partialResultSnrRules() {
        val screen = measurementScreen().get()
        val cancelled = screen.getString(R.string.MEASUREMENT_CANCELED) + "\n" + screen.getString(R.string.ERR_MSG_SNR_SHORT)
        // A good 71.6 shows as 72, and the poor result at order 1 that follows does not replace
        // it.
        screen.onMeasurementPartialResult(null, result(0, 4.0, true, 71.6))
        screen.onMeasurementPartialResult(null, result(1, -3.0, false, 90.0))
        assertTrue("72" in texts(screen))
        // Orders 2 to 4 carry very poor SNRs: the first shows "--", the second does not cancel yet
        // and the third does.
        screen.onMeasurementPartialResult(null, result(2, -90.0, false))
        assertTrue("--" in texts(screen))
        screen.onMeasurementPartialResult(null, result(3, -100.0, false))
        assertFalse(cancelled in texts(screen))
        screen.onMeasurementPartialResult(null, result(4, -100.0, false))
        assertTrue(cancelled in texts(screen))

        val other = measurementScreen().get()
        // On a fresh screen a single poor result at order 2 cancels at once.
        other.onMeasurementPartialResult(null, result(2, -5.0, false))
        assertTrue(cancelled in texts(other))
    }

    @Test
    fun finalResultSnrRules() {
        val rejected = measurementScreen().get()
        // Order 5 with all defaulting to 6 is the last result, so SNR -4 rejects it with code 7
        // and invalidMeasurementData.
        rejected.onMeasurementDone(null, result(5, -4.0, false, 70.0))
        assertEquals(7, shadowOf(rejected).resultCode)
        assertEquals(DVMeasurementError.invalidMeasurementData, rejected.error())
        // The SNR is judged only on the last of all results.
        val kept = measurementScreen().get()
        // The same SNR at order 4 of 6 is not the last, so the measurement is kept with code 6.
        kept.onMeasurementDone(null, result(4, -4.0, false, 70.0, all = 6))
        assertEquals(6, shadowOf(kept).resultCode)
    }

    @Test
    fun constraintPrompts() {
        val screen = measurementScreen().get()
        val cancelled = screen.getString(R.string.MEASUREMENT_CANCELED) + "\n"
        // FACE_FAR alone while not cancelled gives the distance prompt without the cancelled line.
        screen.onMeasurementConstraint(false, ConstraintStatus.Error, mapOf("FACE_FAR" to ConstraintStatus.Error))
        assertTrue(screen.getString(R.string.ERR_CONSTRAINT_DISTANCE) in texts(screen))
        // linkedMapOf keeps FACE_NONE before IMAGE_DARK, so the map's order is fixed; the expected
        // text is the darkness prompt under the cancelled line.
        screen.onMeasurementConstraint(true, ConstraintStatus.Error, linkedMapOf("FACE_NONE" to ConstraintStatus.Error, "IMAGE_DARK" to ConstraintStatus.Error))
        assertTrue(cancelled + screen.getString(R.string.ERR_CONSTRAINT_DARKNESS) in texts(screen))
        // Cancelled with a Good status and no map still gives the position prompt.
        screen.onMeasurementConstraint(true, ConstraintStatus.Good, null)
        assertTrue(screen.getString(R.string.ERR_CONSTRAINT_POSITION) in texts(screen))
        screen.onMeasurementError(AnuraError.Core.FACE_TRACKER_ERROR)
        assertTrue(cancelled + screen.getString(R.string.ERR_MSG_MEASUREMENT_FAILED) in texts(screen))
    }

    @Test
    fun leavingBeforeTheResultCancels() {
        val run = Run()
        // Pausing before any result ends the screen with RESULT_CANCELED, which reaches JavaScript
        // as ERROR_USER_CANCELLED.
        run.screen.pause()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(run.screen.get()).resultCode)
        assertEquals("F09 $CALLBACK_ID sERROR_USER_CANCELLED", run.answer())
    }
}
