package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ApiUrls;
import es.zaltaren.sdk.internal.Building;
import es.zaltaren.sdk.internal.Dependencies;
import es.zaltaren.sdk.internal.LocationUpdatesController;
import es.zaltaren.sdk.internal.RealTimeResponseHandler;
import es.zaltaren.sdk.internal.RequestCallback;
import es.zaltaren.sdk.location.ExternalLocation;
import es.zaltaren.sdk.location.InternalLocationManager;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationParametersUpdate;
import es.zaltaren.sdk.location.LocationParametersUpdateListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationRequest.RealtimeUpdateInterval;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.ShareLiveLocationOptions;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.realtime.RealTimeData;
import es.zaltaren.sdk.realtime.RealTimeListener;
import es.zaltaren.sdk.realtime.RealTimeRequest;
import standin.dashboard.DashboardStandIn;

/** Own locations uploaded at the realtime interval, other users' locations, live-location sharing. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    private DashboardStandIn dashboard;
    private Application app;
    /**
     * Collects every fix the listener receives; position() clears it and waits on it.
     */
    private final List<Location> locations = new ArrayList<>();
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { locations.add(location); }
        @Override public void onStatusChanged(LocationStatus status) { }
        @Override public void onError(Error error) { }
    };

    @Before
    public void setUp() throws Exception {
        dashboard = DataSide.start();
        app = RuntimeEnvironment.getApplication();
        ZaltarenSdk.configuration().setApiKey("k");
        DataSide.hear(-53, -66, -70, -83);
        DataSide.bindPositioningService();
    }

    @After
    public void tearDown() {
        ZaltarenSdk.locationManager().removeUpdates();
        ZaltarenSdk.configuration().useExternalLocations(false);
        dashboard.stop();
    }

    /**
     * Steps the main looper in 100 ms slices and sleeps 5 ms of real time after each, so network
     * threads can answer between slices. A length that is not a multiple of 100 rounds up:
     * idle(150) steps 200 ms.
     */
    private void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /**
     * Starts updates for b1 at the given interval and waits up to 300 × 100 ms of looper time for
     * the first fix, failing the test if none arrives.
     */
    private void position(RealtimeUpdateInterval interval) throws InterruptedException {
        locations.clear();
        ZaltarenSdk.locationManager().requestLocationUpdates(new LocationRequest.Builder().buildingIdentifier("b1")
                .realtimeUpdateInterval(interval).build(), listener);
        // The loop stops on the first location, so the test carries on as soon as positioning
        // works.
        for (int i = 0; i < 300 && locations.isEmpty(); i++) idle(100);
        assertFalse("no location", locations.isEmpty());
    }

    /** What the stand-in holds, read the way a dashboard client reads it. */
    private List<JSONObject> uploaded() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        Dependencies.networkClient.get(ApiUrls.REALTIME_LOCATIONS.build(), new HashMap<>(), new HashMap<>(), null,
                new RequestCallback.ResponseCallback<String>() {
                    @Override public void onSuccess(String value) { body.set(value); }
                    // A failure stores the error text, so the JSON parse below throws and the test
                    // fails, instead of waitFor hanging.
                    @Override public void onFailure(Error error) { body.set(error.toString()); }
                });
        DataSide.waitFor(() -> body.get() != null);
        JSONArray data = new JSONObject(body.get()).getJSONArray("data");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) list.add(data.getJSONObject(i));
        return list;
    }

    /**
     * Sets both wifi and mobile to the same state, so no network type is left connected. It then
     * broadcasts CONNECTIVITY_ACTION and drains the main looper so receivers see the change before
     * the caller goes on.
     */
    private void connectivity(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds options through fromMap, the same path a map-based caller takes, with the interval
     * given as a string.
     */
    private static ShareLiveLocationOptions share(String interval, int minutes) {
        return ShareLiveLocationOptions.fromMap(java.util.Map.of("updateInterval", interval, "durationMinutes", minutes));
    }

    /**
     * Reaches the controller's engine so the tests can read its interval and active flag directly.
     */
    private LocationUpdatesController realtime() {
        return (LocationUpdatesController) Dependencies.locationUpdates;
    }

    @Test
    public void uploadsOwnLocationsAtTheIntervalAndReadsOtherUsers() throws Exception {
        position(RealtimeUpdateInterval.FAST);
        // Checked right after the first fix: nothing is sent before one realtime interval has
        // passed.
        assertTrue("uploaded before the interval", uploaded().isEmpty());
        idle(5000);
        List<JSONObject> own = uploaded();
        assertFalse(own.isEmpty());
        assertEquals(String.valueOf(ZaltarenSdk.getDeviceID()), own.get(0).getString("device_id"));
        assertEquals("b1", own.get(0).getString("building_id"));
        assertEquals("1", own.get(0).getString("floor_id"));
        // Uploaded fixes are also kept in the local location database.
        assertFalse(Dependencies.locationDatabase.locationRecordDao().findByBuilding("b1", 0).isEmpty());

        AtomicReference<Object> posted = new AtomicReference<>();
        Dependencies.networkClient.sendBody("POST", ApiUrls.REALTIME_LOCATIONS.build(),
                "{\"locations\":[{\"device_id\":\"77\",\"building_id\":\"b1\",\"floor_id\":\"2\",\"lat\":40.4168,\"lng\":-3.7038,\"timestamp\":5}]}",
                new RequestCallback.ResponseCallback<String>() {
                    @Override public void onSuccess(String value) { posted.set(value); }
                    @Override public void onFailure(Error error) { posted.set(error); }
                });
        DataSide.waitFor(() -> posted.get() != null);
        Building building = Dependencies.serverDispatcher.building;
        AtomicReference<Object> read = new AtomicReference<>();
        RealTimeListener realTimeListener = new RealTimeListener() {
            @Override public void onUserLocations(RealTimeData data) { read.set(data); }
            @Override public void onError(Error error) { read.set(error); }
        };
        Dependencies.realTimeService.requestRealTimeLocations(new RealTimeRequest(building), realTimeListener);
        DataSide.waitFor(() -> read.get() != null);
        List<Location> others = ((RealTimeData) read.get()).getLocations();
        Location other = others.stream().filter(l -> l.getDeviceId().equals("77")).findFirst().get();
        assertEquals("2", other.getFloorIdentifier());
        // The device's own uploads are left out of what realtime returns.
        assertTrue(others.stream().noneMatch(l -> l.getDeviceId().equals(String.valueOf(ZaltarenSdk.getDeviceID()))));

        read.set(null);
        // Calls the handler directly with a body that is not JSON, which must surface as error
        // 4012 through the listener.
        new RealTimeResponseHandler(Dependencies.realTimeService, new RealTimeRequest(building), realTimeListener)
                .onSuccess(new ByteArrayInputStream("<html>".getBytes()));
        assertEquals(4012, ((Error) read.get()).getCode());
    }

    @Test
    public void connectivityPausesUploadsAndStopDiscardsTheQueue() throws Exception {
        position(RealtimeUpdateInterval.FAST);
        // While offline, fixes still arrive, but none may be uploaded.
        connectivity(false);
        idle(6000);
        assertTrue("uploaded while offline", uploaded().isEmpty());
        connectivity(true);
        // After reconnecting, queued and new fixes are sent within one more interval.
        idle(5000);
        int sent = uploaded().size();
        assertTrue(sent > 0);

        connectivity(false);
        idle(3000);
        // Updates stop while offline, so anything queued must be dropped rather than sent when the
        // network returns; the count below stays the same.
        ZaltarenSdk.locationManager().removeUpdates();
        connectivity(true);
        idle(6000);
        assertEquals(sent, uploaded().size());
        // the SDK outlives the test: its next session hears the connectivity as Android's sticky broadcast tells it
        realtime().onConnected();
    }

    @Test
    public void followedBeaconsAndOutdoorLocationsAreUploaded() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Scanning needs an enabled adapter, so it is set before positioning starts.
        shadowOf(adapter).setEnabled(true);
        position(RealtimeUpdateInterval.FAST);
        AtomicReference<Object> applied = new AtomicReference<>();
        ZaltarenSdk.locationManager().updateLocationParameters(new LocationParametersUpdate.Builder()
                .devicesToFollow(Arrays.asList("65538")).build(), new LocationParametersUpdateListener() {
                    @Override public void onApplied(LocationParametersUpdate update) { applied.set(update); }
                    @Override public void onError(Error error) { applied.set(error); }
                });
        // The listener has already been called when updateLocationParameters returns, so the
        // result can be checked at once.
        assertTrue(applied.get() instanceof LocationParametersUpdate);
        // beacons (major 1, minor 2) = 65538, followed, and (1, 3) = 65539, not followed
        for (int minor : new int[]{2, 3}) {
            // Both records are built the same way except for the byte at index 28, which takes the
            // minor, so only the followed beacon should be uploaded.
            byte[] record = new byte[30];
            byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
            System.arraycopy(head, 0, record, 0, head.length);
            record[26] = 1;
            record[28] = (byte) minor;
            record[29] = (byte) 0xC5;
            // parseFromBytes is reached by reflection and turns the raw bytes into a ScanRecord.
            ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
            ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:5" + minor), scanRecord, -60, 0);
            // Each result goes to every scan callback the SDK registered, as a real scan would.
            shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().forEach(c -> c.onScanResult(1, result));
        }
        idle(6000);
        List<String> devices = new ArrayList<>();
        for (JSONObject o : uploaded()) devices.add(o.getString("device_id"));
        assertTrue(devices.toString(), devices.contains("65538"));
        assertFalse(devices.contains("65539"));
        // Beacon updates stop before external locations are turned on, so the uploads counted next
        // come from the external path.
        ZaltarenSdk.locationManager().removeUpdates();

        // an external location without a floor is outdoors: it goes with the building and the distance to it
        int before = uploaded().size();
        ZaltarenSdk.configuration().useExternalLocations(true);
        ZaltarenSdk.locationManager().requestLocationUpdates(new LocationRequest.Builder().buildingIdentifier("b1")
                .realtimeUpdateInterval(RealtimeUpdateInterval.FAST).build(), listener);
        idle(1000);
        // A null floor marks this fix as outdoors.
        ZaltarenSdk.locationManager().addExternalLocation(new ExternalLocation(new Coordinate(40.4178, -3.7038), null, 5f, Angle.fromDegrees(0)));
        idle(6000);
        List<JSONObject> all = uploaded();
        // The last entry is taken as the newest upload.
        JSONObject outdoor = all.get(all.size() - 1);
        assertTrue(all.size() > before);
        assertEquals("b1", outdoor.getString("building_id"));
        assertFalse(outdoor.has("floor_id"));
        assertTrue(outdoor.toString(), outdoor.getDouble("distance_to_building") > 50);

        // an indoor one without a bearing goes with its floor and no bearing
        ZaltarenSdk.locationManager().addExternalLocation(new ExternalLocation(new Coordinate(40.4168, -3.7038), "2", 5f, null));
        idle(6000);
        all = uploaded();
        JSONObject indoor = all.get(all.size() - 1);
        assertEquals("2", indoor.optString("floor_id"));
        assertFalse(indoor.has("bearing"));
    }

    @Test
    public void shareLiveLocationSpeedsUpRealtimeForItsDuration() throws Exception {
        InternalLocationManager manager = (InternalLocationManager) ZaltarenSdk.locationManager();
        position(RealtimeUpdateInterval.NORMAL);
        manager.startShareLiveLocation(share("SLOW", 3));
        // Sharing at SLOW or NORMAL leaves the NORMAL interval unchanged, so sharing never slows
        // uploads down.
        assertEquals(RealtimeUpdateInterval.NORMAL, realtime().engine.updateInterval);
        manager.startShareLiveLocation(share("NORMAL", 3));
        assertEquals(RealtimeUpdateInterval.NORMAL, realtime().engine.updateInterval);

        manager.startShareLiveLocation(share("FAST", 1));
        // A faster sharing interval raises the engine's interval for as long as the sharing lasts.
        assertEquals(RealtimeUpdateInterval.FAST, realtime().engine.updateInterval);
        manager.stopShareLiveLocation();
        // Stopping sharing restores the interval the location request asked for.
        assertEquals(RealtimeUpdateInterval.NORMAL, realtime().engine.updateInterval);
        // a new sharing runs its own duration, whatever the one stopped before had left
        manager.startShareLiveLocation(share("REALTIME", 2));
        // At 90 s the two-minute sharing is still running; by 130 s it has expired, the interval
        // is back to NORMAL, and the engine keeps running because the request itself uploads.
        idle(90_000);
        assertEquals(RealtimeUpdateInterval.REALTIME, realtime().engine.updateInterval);
        idle(40_000);
        assertEquals(RealtimeUpdateInterval.NORMAL, realtime().engine.updateInterval);
        assertTrue(realtime().engine.active);
        ZaltarenSdk.locationManager().removeUpdates();

        // With NEVER, the request alone keeps the realtime engine off.
        position(RealtimeUpdateInterval.NEVER);
        assertFalse(realtime().engine.active);
        // Lower-case "fast" is accepted, and sharing switches the engine on even though the
        // request never uploads.
        manager.startShareLiveLocation(share("fast", 1));
        assertTrue(realtime().engine.active);
        // After the one-minute sharing ends, the engine goes off again, since NEVER is what
        // remains.
        idle(61_000);
        assertFalse(realtime().engine.active);
    }

    @Test
    public void shareLiveLocationOptionsMapAndParcelRules() {
        HashMap<String, Object> map = new HashMap<>();
        // A Long duration and an int interval are accepted; interval 5 maps to FAST.
        map.put("durationMinutes", 7L);
        map.put("updateInterval", 5);
        ShareLiveLocationOptions options = ShareLiveLocationOptions.fromMap(map);
        assertEquals(7L, options.getDurationMinutes());
        assertEquals(RealtimeUpdateInterval.FAST, options.getRealtimeInterval());
        ShareLiveLocationOptions none = ShareLiveLocationOptions.fromMap(new HashMap<>());
        // An empty map leaves the interval null and writes no updateInterval key back, while the
        // duration defaults to 3 minutes.
        assertEquals(null, none.getRealtimeInterval());
        assertFalse(none.toMap().containsKey("updateInterval"));
        assertEquals(3L, none.toMap().get("durationMinutes"));

        android.os.Parcel parcel = android.os.Parcel.obtain();
        none.writeToParcel(parcel, 0);
        // The read position is rewound to the start so the parcel can be read back from the
        // beginning; the round trip must give an equal object.
        parcel.setDataPosition(0);
        assertEquals(none, ShareLiveLocationOptions.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
