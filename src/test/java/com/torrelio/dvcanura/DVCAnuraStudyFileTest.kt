/*
 * Robolectric tests of how the main screen handles the study-file REST responses: 806 carries only
 * a hash, while 805 carries the file as Base64 together with its hash. The tests check that the
 * decoded file lands in config_file.dat and its hash in the DVAnura_config preferences, and that
 * the measurement screen opens only once a matching file is stored. A bad payload or a failed
 * write must leave no hash and end the screen with sdkConfiguration.
 */
package com.torrelio.dvcanura

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.torrelio.dvcanura.activities.DVCAnuraMainActivity
import com.torrelio.dvcanura.activities.DVCAnuraMeasurementActivity
import com.torrelio.dvcanura.data.error.DVMeasurementError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Behind the licence: each run starts at the REST results (the camera permission is still being asked, so no licence call is made). */
@RunWith(RobolectricTestRunner::class)
class DVCAnuraStudyFileTest {
    private val main: DVCAnuraMainActivity = Robolectric.buildActivity(DVCAnuraMainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DVCAnuraMainActivity::class.java).putExtra("configurationData", configuration())).setup().get()
    /**
     * The same preferences file in which the screen stores config_file_hash.
     */
    private val prefs = main.getSharedPreferences("DVAnura_config", Context.MODE_PRIVATE)

    private fun measurementOpened() =
        shadowOf(main).nextStartedActivityForResult?.takeIf { it.requestCode == 3 }?.intent?.component?.className == DVCAnuraMeasurementActivity::class.java.name

    @Test
    fun newStudyFileIsStoredBeforeTheMeasurementOpens() {
        // With nothing stored yet, a hash alone does not open the measurement.
        restResult(main, 806, """{"MD5Hash":"hash-1"}""")
        assertEquals(false, measurementOpened())
        val study = Base64.encodeToString("study file".toByteArray(), Base64.DEFAULT)
        restResult(main, 805, """{"ConfigFile":"$study","MD5Hash":"hash-1"}""")
        assertEquals("study file", File(main.filesDir, "config_file.dat").readText())
        assertEquals("hash-1", prefs.getString("config_file_hash", null))
        assertEquals(true, measurementOpened())
        // The stored hash now equals hash-1, so the hash response alone opens the measurement
        // again.
        restResult(main, 806, """{"MD5Hash":"hash-1"}""")
        assertEquals(true, measurementOpened())
    }

    @Test
    fun badStudyPayloadsAreSdkConfigurationErrors() {
        // Without ConfigFile no hash is kept and the screen ends with result code 5.
        restResult(main, 805, """{"MD5Hash":"hash-2"}""")
        assertNull(prefs.getString("config_file_hash", null))
        assertEquals(5, shadowOf(main).resultCode)
        assertEquals(DVMeasurementError.sdkConfiguration, shadowOf(main).resultIntent.getSerializableExtra("error"))
        assertEquals(false, measurementOpened())
    }

    @Test
    fun unwritableStudyFileIsAnSdkConfigurationError() {
        // A directory at the file's path makes writing the file fail, and the hash is then not
        // stored either.
        File(main.filesDir, "config_file.dat").mkdirs()
        val study = Base64.encodeToString("study file".toByteArray(), Base64.DEFAULT)
        restResult(main, 805, """{"ConfigFile":"$study","MD5Hash":"hash-3"}""")
        assertNull(prefs.getString("config_file_hash", null))
        assertEquals(DVMeasurementError.sdkConfiguration, shadowOf(main).resultIntent.getSerializableExtra("error"))
        assertEquals(false, measurementOpened())
    }
}
