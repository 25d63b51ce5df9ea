/*
 * Tests the calibration service's commands against a controller wired to shadow sensors, then the
 * per-user cache behind the remote configuration fetch. The first test initialises the SDK,
 * registers sensors, builds the controller and injects it into the service, and only then sends
 * commands by intent extra. The second runs fetches through DataSide helpers while switching the
 * shadow network and rewriting the cache header, so that cached answers and background refreshes
 * can be told apart.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import es.zaltaren.sdk.calibration.internal.CalibrationService;
import es.zaltaren.sdk.internal.CacheHeader;
import es.zaltaren.sdk.internal.CacheItem;
import es.zaltaren.sdk.internal.CalibrationController;
import es.zaltaren.sdk.internal.ConfigStorage;
import es.zaltaren.sdk.internal.Dependencies;
import standin.dashboard.DashboardStandIn;

/** CalibrationService commands and the remote configuration positioning reads. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationConfigTest {

    /**
     * Wraps fetchRemoteConfig as a Consumer so that DataSide.value and DataSide.errorCode can
     * supply their own Result, wait for it, and return either the list or the error code.
     */
    private static final Consumer<DataSide.Result<List<CacheItem>>> REMOTE_CONFIG =
            handler -> Dependencies.dataManager.fetchRemoteConfig(handler);

    @Test
    public void calibrationServiceStartsAndStopsTheController() {
        Application app = RuntimeEnvironment.getApplication();
        // Dependencies is static, so without this reset init would keep whatever context an
        // earlier test left in place.
        Dependencies.context = null; // a fresh SDK for this test's application
        ZaltarenSdk.init(app);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        int[] types = {Sensor.TYPE_PRESSURE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE};
        for (int type : types) shadowSensors.addSensor(ShadowSensor.newInstance(type));
        CalibrationService service = Robolectric.buildService(CalibrationService.class).create().get();
        // the SDK's controller reads the sensors once; this one sees the sensors added above
        CalibrationController controller = new CalibrationController(app);
        // The service's own controller is replaced before any command is sent, so the commands act
        // on the controller whose sensors were added.
        service.calibrationController = controller;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Command 1 starts calibration: every added sensor type gets the controller's shared
        // listener, and notification 191920 is posted.
        service.onHandleIntent(new Intent().putExtra("command", 1));
        assertEquals(CalibrationController.CalibrationState.STARTED, controller.state);
        for (int type : types) {
            assertTrue(shadowSensors.hasListener(controller.sensors.listener, sensorManager.getDefaultSensor(type)));
        }
        assertNotNull(shadowOf(notifications).getNotification(191920));
        // These gyroscope values are what the stop command later stores as the bias, written as
        // comma-joined floats, so 0f appears as 0.0.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)).setValues(new float[]{0.5f, -0.25f, 0f}).build());

        // Command 7 leaves a running calibration in STARTED.
        service.onHandleIntent(new Intent().putExtra("command", 7));
        assertEquals(CalibrationController.CalibrationState.STARTED, controller.state);

        // Command 2 stops calibration: it removes the listener, cancels notification 191920, and
        // saves the bias under the key bias_ plus the sensor type.
        service.onHandleIntent(new Intent().putExtra("command", 2));
        assertEquals(CalibrationController.CalibrationState.STOPPED, controller.state);
        assertFalse(shadowSensors.hasListener(controller.sensors.listener));
        assertNull(shadowOf(notifications).getNotification(191920));
        assertEquals("0.5,-0.25,0.0", app.getSharedPreferences("zaltaren_calibration", Context.MODE_PRIVATE)
                .getString("bias_" + Sensor.TYPE_GYROSCOPE, null));
        // stopping what is not running changes nothing
        service.onHandleIntent(new Intent().putExtra("command", 2));
        assertEquals(CalibrationController.CalibrationState.STOPPED, controller.state);
    }

    /**
     * find returns null when no entry exists for the email, so callers wait for the entry before
     * calling this; otherwise it throws NullPointerException.
     */
    private static String cachedName(String email) {
        return Dependencies.remoteConfigCache().find(email).getValues().get(0).getName();
    }

    @Test
    public void remoteConfigurationIsCachedPerUser() throws Exception {
        DashboardStandIn dashboard = DataSide.start();
        ZaltarenSdk.configuration().setUserPass("ana@example.com", "secret");
        // no background refresh after sign-in (positioning's switch): only the fetches below write the cache
        ZaltarenSdk.configuration().setUseRemoteConfig(false);
        ConnectivityManager cm = (ConnectivityManager) Dependencies.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored in finally.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        ConfigStorage cache = Dependencies.remoteConfigCache();
        // This produces HTTP-date text in English and UTC, the same form as the fixed header date
        // used further down.
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        http.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // With no active network and nothing cached, the fetch fails with 3001.
            shadowOf(cm).setActiveNetworkInfo(null);
            assertEquals(3001, DataSide.errorCode(REMOTE_CONFIG));

            shadowOf(cm).setActiveNetworkInfo(online);
            assertEquals("positioning", DataSide.value(REMOTE_CONFIG).get(0).getName());
            // The cache is written in the background after the answer is delivered, so the test
            // waits before it reads the cache.
            DataSide.waitFor(() -> cache.find("ana@example.com") != null);
            assertEquals("positioning", cachedName("ana@example.com"));

            // a cache newer than the dashboard's data: answered at once, and the conditional refresh keeps it
            cache.saveHeader(new CacheHeader("ana@example.com", http.format(new Date())));
            cache.saveItems(new CacheItem("c", "cached", "{}"));
            assertEquals("cached", DataSide.value(REMOTE_CONFIG).get(0).getName());
            // About one second gives a background refresh time to overwrite the cache; the
            // assertion after it shows that no refresh did.
            for (int i = 0; i < 100; i++) Thread.sleep(10);
            assertEquals("cached", cachedName("ana@example.com"));
            // an older cache is answered at once, then replaced by the dashboard's
            cache.saveHeader(new CacheHeader("ana@example.com", "Mon, 01 Jan 2001 00:00:00 GMT"));
            cache.saveItems(new CacheItem("c", "stale", "{}"));
            assertEquals("stale", DataSide.value(REMOTE_CONFIG).get(0).getName());
            DataSide.waitFor(() -> cachedName("ana@example.com").equals("positioning"));
            assertEquals("positioning", cachedName("ana@example.com"));

            // offline, a user's cache still answers, another user's does not
            shadowOf(cm).setActiveNetworkInfo(null);
            assertEquals("positioning", DataSide.value(REMOTE_CONFIG).get(0).getName());
            // Switching the user changes the cache key, so the offline fetch finds nothing and
            // fails with 3001.
            ZaltarenSdk.configuration().setUserPass("bob@example.com", "secret");
            assertEquals(3001, DataSide.errorCode(REMOTE_CONFIG));
        } finally {
            // Every switch changed above is put back, and the dashboard is stopped, even when an
            // assertion fails.
            shadowOf(cm).setActiveNetworkInfo(online);
            ZaltarenSdk.configuration().setUseRemoteConfig(true);
            dashboard.stop();
        }
    }
}
