/*
 * Exercises the SDK's location manager against the dashboard's data for building b1, with Wi-Fi
 * scans set through DataSide.hear from the fixed signal arrays below. Every status, location and
 * error reaches events in arrival order, and the tests read sequences from that list. spin()
 * advances the main looper's clock 50 ms per step with a short real sleep, so timers fire and
 * dashboard replies arriving from other threads can land. The SDK and several holders are static,
 * so newSdk() resets them before each test. startSdk() must run before any request: it starts a
 * dashboard (optionally on a modified copy of its data), initialises the SDK, sets the URL and
 * key, and binds PositioningService.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static es.zaltaren.sdk.DataSide.hear;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ArCoreData;
import es.zaltaren.sdk.internal.ArCoreDataHolder;
import es.zaltaren.sdk.internal.BeaconPoisHandler;
import es.zaltaren.sdk.internal.Dependencies;
import es.zaltaren.sdk.internal.ExternalLocationHolder;
import es.zaltaren.sdk.internal.ExternalLocationSource;
import es.zaltaren.sdk.internal.InternalLocationManagerImpl;
import es.zaltaren.sdk.internal.LocationTimer;
import es.zaltaren.sdk.internal.LocationUpdatesControllerImpl;
import es.zaltaren.sdk.internal.NotificationFactory;
import es.zaltaren.sdk.location.ExternalArData;
import es.zaltaren.sdk.location.ExternalLocation;
import es.zaltaren.sdk.location.GeofenceListener;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.location.LocationParametersUpdate;
import es.zaltaren.sdk.location.LocationParametersUpdateListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.internal.FGPositioningService;
import es.zaltaren.sdk.location.internal.PositioningService;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import standin.dashboard.DashboardStandIn;

/** Jobs 14, 15, 16 and 22: positioning, geofences, parameter updates and external inputs. */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    // What a scan hears of the stand-in model's access points (DataSide.APS).
    private static final int[] AT_5_5 = {-53, -66, -70, -83, -84, -91};   // floor 1, inside geofence g1
    private static final int[] AT_20_5 = {-65, -62, -65, -87, -70, -87};  // floor 1, outside g1
    private static final int[] AT_20_15 = {-67, -50, -67, -85, -82, -85}; // floor 1, off the route (5,5)-(35,5)
    private static final int[] FLOOR_2 = {-73, -86, -90, -63, -64, -71};  // floor 2 at (5,5), under g1
    /**
     * Prefix of the internal broadcast action and extra names that parameterUpdateRules sends by
     * hand.
     */
    private static final String UPDATE = "es.zaltaren.sdk.internal.";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so the test can stream and index the list while callbacks from other threads
     * add to it.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final LocationListener listener = recorder(events);
    /**
     * Null until startSdk(). externalInputsReachTheirHolders never sets it, which is why
     * stopDashboard() checks it.
     */
    private DashboardStandIn dashboard;

    @Before
    public void newSdk() {
        // the SDK and these holders are static: each test starts from a new object graph
        Dependencies.context = null;
        // Clears any start or stop that an earlier test left pending in the service's static run
        // state.
        PositioningService.getRunState().setStarting(false);
        PositioningService.getRunState().setStopRequested(false);
        // The external location source is a singleton, so any source and latest location left by a
        // previous test are stopped here.
        ExternalLocationSource.getInstance().stop();
    }

    @After
    public void stopDashboard() {
        if (dashboard != null) dashboard.stop();
    }

    /** Statuses on the way, locations from the engine stand-in, and the stop. */
    @Test
    public void positionsFromWifiScansUntilRemoved() throws Exception {
        startSdk(null);
        // An empty scan comes first, so positioning gets as far as CALCULATING without a fix; the
        // AT_5_5 scan then yields the first location.
        hear();
        ZaltarenSdk.locationManager().requestLocationUpdates(request("b1"), listener);
        spinUntil(() -> events.contains(LocationStatus.CALCULATING));
        hear(AT_5_5);
        spinUntil(() -> !locations().isEmpty());

        Location location = locations().get(0);
        // distinct() keeps the first of each status before the first location, so repeats such as
        // several CALCULATING still match this order.
        assertEquals(List.of(LocationStatus.STARTING, LocationStatus.PREPARING_POSITIONING_MODEL, LocationStatus.STARTED,
                LocationStatus.CALCULATING), events.subList(0, events.indexOf(location)).stream().distinct().collect(Collectors.toList()));
        assertEquals("b1", location.getBuildingIdentifier());
        assertEquals("1", location.getFloorIdentifier());
        assertEquals(5, location.getCartesianCoordinate().getX(), 1e-6);
        assertEquals(5, location.getCartesianCoordinate().getY(), 1e-6);
        assertEquals(40.41675508, location.getCoordinate().getLatitude(), 1e-7);
        assertEquals(-3.70397698, location.getCoordinate().getLongitude(), 1e-7);
        // A cartesian bearing of 0 comes out as a geographic bearing of 90 degrees in b1. The
        // external-location test relies on the same pairing.
        assertEquals(0, location.getCartesianBearing().degrees(), 1e-6);
        assertEquals(90, location.getBearing().degrees(), 1e-6);
        // Without the foreground option, the plain PositioningService is started.
        assertEquals(PositioningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ZaltarenSdk.locationManager().removeUpdates();
        // STOPPED is reported inside removeUpdates(), before the looper runs.
        assertEquals(LocationStatus.STOPPED, events.get(events.size() - 1));
        int seen = locations().size();
        // 40 steps of looper time, 2 s, bring no further locations once positioning has stopped.
        spin(40);
        assertEquals(seen, locations().size());
        // The stop also asks FGPositioningService to stop, and it unbinds the service connection.
        assertEquals(FGPositioningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void startRules() throws Exception {
        startSdk(null);
        hear(AT_5_5);
        LocationManager manager = ZaltarenSdk.locationManager();
        // Both null checks throw at once, before anything is posted.
        assertThrows(IllegalArgumentException.class, () -> manager.requestLocationUpdates(null, listener));
        assertThrows(IllegalArgumentException.class, () -> manager.requestLocationUpdates(request("b1"), null));

        // a stop within the 500 ms that a start waits prevents it
        manager.requestLocationUpdates(request("b1"), listener);
        // 450 ms is less than the 500 ms a start waits, so the stop below lands first. Only
        // STARTING and STOPPED are reported, and no service is bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        manager.removeUpdates();
        spin(30);
        assertEquals(List.of(LocationStatus.STARTING, LocationStatus.STOPPED), events);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // the listener given to a start replaces the others
        List<Object> replaced = new CopyOnWriteArrayList<>();
        // Added before the start. The start's own listener replaces it, so it hears nothing.
        manager.addLocationListener(recorder(replaced));
        manager.requestLocationUpdates(request("b1"), listener);
        spinUntil(() -> !locations().isEmpty());
        assertTrue(replaced.isEmpty());

        // the same request again restarts nothing
        long session = Dependencies.indoorLocationManager.getTimestamp();
        Object applied = Dependencies.locationsCacheConfig.getSettings();
        events.clear();
        manager.requestLocationUpdates(request("b1"), listener);
        // Waits for a new settings object, the sign that the repeated request was handled.
        spinUntil(() -> Dependencies.locationsCacheConfig.getSettings() != applied);
        spinUntil(() -> locations().size() >= 3);
        assertEquals(session, Dependencies.indoorLocationManager.getTimestamp());
        // Apart from locations, nothing is reported: there is no STARTING or STOPPED for the
        // repeat.
        assertEquals(List.of(), events.stream().filter(e -> !(e instanceof Location)).collect(Collectors.toList()));
    }

    /**
     * Both changes replace every occurrence in their file. All POIs lose the beacon_mac field, and
     * every custom_fields object starts with the positioning mode.
     */
    @Test
    public void startErrorsStopBeforeTheyAreReported() throws Exception {
        // b1 positions by power proximity here, and no POI names a beacon
        startSdk(DataSide.data(tmp, Map.of(
                "buildings.json", s -> s.replace("\"custom_fields\":{", "\"custom_fields\":{\"positioning_mode\":\"power_proximity\","),
                "pois.json", s -> s.replace("beacon_mac", "note"))));
        // Each error is read through errorOf(), which also requires STOPPED to come just before
        // the error.
        assertEquals(8006, errorOf(request("nope")));
        assertEquals(8005, errorOf(request("b1")));
        ZaltarenSdk.configuration().useExternalLocations(true);
        // The builder copies the b1 request and adds global location, with external locations
        // switched on.
        assertEquals(8011, errorOf(new LocationRequest.Builder(request("b1")).useGlobalLocation(true).build()));
    }

    /** Beacon POIs whose cached file is gone: the error alone, positioning does not start. */
    @Test
    public void beaconPoisWithoutTheirCachedFileEndWithTheError() throws Exception {
        startSdk(null);
        // Fetching b1's indoor POIs also fills the data cache. The cached POI file is then deleted
        // before the handler is called directly with the POIs.
        List<Poi> pois = new ArrayList<>(DataSide.<Collection<Poi>>value(r -> DataSide.api().fetchBuildingIndoorPois("b1", null, null, r)));
        assertTrue(DataSide.cached(NotificationFactory.buildResourcePath("b1", "data/points_of_interest.json")).delete());
        new BeaconPoisHandler(new LocationTimer(DataSide.api(), app), listener, request("b1"), 1, 1000).onSuccess(pois);
        spin(10);
        // Only the error arrives; no status reports that positioning began.
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof Error);
    }

    @Test
    public void buildingWithoutModelEndsWith8005() throws Exception {
        // Renaming model_url leaves b1 without a model.
        startSdk(DataSide.data(tmp, Map.of("buildings.json", s -> s.replace("\"model_url\"", "\"no_model\""))));
        assertEquals(8005, errorOf(request("b1")));
        // Positioning is not left running after the error.
        assertFalse(ZaltarenSdk.locationManager().isRunning());
    }

    @Test
    public void foregroundNotificationWithoutChannelIsRefused() throws Exception {
        startSdk(null);
        // The notification is built without a channel id.
        ZaltarenSdk.locationManager().requestLocationUpdates(new LocationRequest.Builder(request("b1")).useForegroundService(true)
                .foregroundServiceNotification(new Notification.Builder(app).build()).build(), listener);
        // The refusal surfaces as an exception thrown out of a looper task. The condition never
        // holds, so only that exception ends the spin.
        assertThrows(InternalLocationManagerImpl.NotificationChannelException.class, () -> spinUntil(() -> false));
    }

    @Test
    public void stopWhileTheForegroundServiceStartsIsHonouredWhenItStarts() throws Exception {
        startSdk(null);
        hear(AT_5_5);
        // Built with a channel id, unlike the refused notification above.
        Notification notification = new Notification.Builder(app, "positioning").build();
        ZaltarenSdk.locationManager().requestLocationUpdates(new LocationRequest.Builder(request("b1")).useForegroundService(true)
                .foregroundServiceNotification(notification).build(), listener);
        spinUntil(() -> events.contains(LocationStatus.STARTED));
        // The start request is kept so the service can be started by hand, because Robolectric
        // does not run started services by itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FGPositioningService.class.getName(), start.getComponent().getClassName());

        ZaltarenSdk.locationManager().removeUpdates();
        // No stop request is sent before the service has started; the stop is held until the
        // service starts.
        assertNull(shadowOf(app).getNextStoppedService());
        // Creating the service with the kept intent and running its start command makes it go
        // foreground with the request's own notification, then stop itself.
        FGPositioningService service = Robolectric.buildService(FGPositioningService.class, start).create().startCommand(0, 1).get();
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Jobs 14 and 22: external locations replace the engine; ground truth goes to the running positioning. */
    @Test
    public void externalLocationsModeAndGroundTruth() throws Exception {
        startSdk(null);
        LocationManager manager = ZaltarenSdk.locationManager();
        // Ground truth is refused while nothing is positioning.
        assertFalse(manager.sendGroundTruth(1f, 2f, 1));
        ZaltarenSdk.configuration().useExternalLocations(true);
        manager.requestLocationUpdates(new LocationRequest.Builder(request("b1")).interval(300).build(), listener);
        spinUntil(() -> events.contains(LocationStatus.STARTED));
        // One external location on floor "2". Every location below is derived from it, at the 300
        // ms interval.
        manager.addExternalLocation(new ExternalLocation(new Coordinate(40.4168, -3.7038), "2", 4f, Angle.fromDegrees(90)));
        spinUntil(() -> locations().size() >= 3);

        for (Location location : locations()) {
            assertEquals("INPHONE", location.getProvider());
            assertEquals("2", location.getFloorIdentifier());
            assertEquals(-3.7038, location.getCoordinate().getLongitude(), 1e-9);
            // The coordinate maps to x = 20 on b1's plane, and the 90 degree bearing maps to a
            // cartesian 0.
            assertEquals(20, location.getCartesianCoordinate().getX(), 1e-3);
            assertEquals(4f, location.getAccuracy(), 0f);
            assertEquals(0, location.getCartesianBearing().degrees(), 1e-6);
        }
        // In this mode no positioning server is set.
        assertNull(Dependencies.serverDispatcher.server);
        assertTrue(manager.sendGroundTruth(1f, 2f, 1));
        // While positioning runs, the ground truth is accepted and recorded as one event.
        assertEquals(1, Dependencies.indoorLocationManager.getGroundTruthManager().getEvents().size());

        // the stop ends the external source and the dead reckoning started for the session
        manager.removeUpdates();
        assertNull(ExternalLocationSource.getInstance().getLatestLocation());
        assertFalse(Dependencies.serverDispatcher.getDeadReckoning().getRunning());
    }

    /** External locations and AR data reach the listeners of their holders. */
    @Test
    public void externalInputsReachTheirHolders() {
        // The SDK is only initialised here, with no dashboard and no positioning; the holders are
        // reached straight through the location manager.
        ZaltarenSdk.init(app);
        List<Object> received = new ArrayList<>();
        ExternalLocationHolder.Listener locations = received::add;
        ArCoreDataHolder.Listener ar = received::add;
        // The holders are static, so the listeners are removed in finally to keep them out of
        // later tests.
        ExternalLocationHolder.get().getListeners().add(locations);
        ArCoreDataHolder.getInstance().getListeners().add(ar);
        try {
            ExternalLocation location = new ExternalLocation(new Coordinate(40.4168, -3.7038), "1", 3f, null);
            ZaltarenSdk.locationManager().addExternalLocation(location);
            // A full message, with position, Euler rotation and timestamp.
            ZaltarenSdk.locationManager().addExternalArData(new ExternalArData("{\"message\":{\"position\":{\"x\":1.5,\"y\":2,\"z\":-3},"
                    + "\"eulerRotation\":{\"x\":0.1,\"y\":0.75,\"z\":0.2},\"timestamp\":1234}}"));
            // A position with only x, and text that is not JSON, reach no listener, so received
            // ends with two entries.
            ZaltarenSdk.locationManager().addExternalArData(new ExternalArData("{\"message\":{\"position\":{\"x\":1}}}"));
            ZaltarenSdk.locationManager().addExternalArData(new ExternalArData("not json"));

            assertEquals(2, received.size());
            assertSame(location, received.get(0));
            ArCoreData data = (ArCoreData) received.get(1);
            // Yaw is taken from the y of eulerRotation, 0.75.
            assertEquals(List.of(1.5f, 2f, -3f, 0.75f), List.of(data.getX(), data.getY(), data.getZ(), data.getYaw()));
            assertEquals(1234L, data.getTimestamp());
            assertTrue(data.isValid());
            // The holder keeps the last valid data.
            assertSame(data, ArCoreDataHolder.getInstance().getData());
        } finally {
            ExternalLocationHolder.get().getListeners().remove(locations);
            ArCoreDataHolder.getInstance().getListeners().remove(ar);
        }
    }

    /** Enter, leave, enter again, then a floor change exits all. */
    @Test
    public void geofencesEnteredAndExitedWhilePositioning() throws Exception {
        startSdk(null);
        // Registered before the start, so the first entry is seen.
        List<String> fences = geofenceRecorder();
        hear(AT_5_5);
        ZaltarenSdk.locationManager().requestLocationUpdates(request("b1"), listener);
        // Several locations at (5, 5) give a single enter, not one per location.
        spinUntil(() -> locations().size() >= 4);
        assertEquals(List.of("enter [g1]"), fences);

        hear(AT_20_5);
        spinUntil(() -> fences.size() == 2);
        hear(AT_5_5);
        spinUntil(() -> fences.size() == 3);
        // FLOOR_2 lies under g1 but on floor 2, so g1 is exited although x and y are unchanged.
        hear(FLOOR_2);
        spinUntil(() -> fences.size() == 4);
        assertEquals(List.of("enter [g1]", "exit [g1]", "enter [g1]", "exit [g1]"), fences);
    }

    @Test
    public void trainerGeofencesAreLeftOut() throws Exception {
        startSdk(DataSide.data(tmp, Map.of("geofences.json", s -> {
            // The text between the outer brackets, which is g1's entry, is reused to build both
            // geofences.
            String g1 = s.substring(s.indexOf('[') + 1, s.lastIndexOf(']'));
            // g2's ring is left open: its last vertex does not repeat the first
            String g2 = g1.replace("g1", "g2").replace(",{\"lat\":40.41671017,\"lng\":-3.70403598}]", "]");
            // g1 gets trainer_metadata in place of every "{}" it contains, while g2 is left as
            // copied, so only g2 is entered.
            return "{\"data\":[" + g1.replace("{}", "{\"trainer_metadata\":\"{}\"}") + "," + g2 + "]}";
        })));
        List<String> fences = geofenceRecorder();
        hear(AT_5_5);
        ZaltarenSdk.locationManager().requestLocationUpdates(request("b1"), listener);
        spinUntil(() -> locations().size() >= 3);
        assertEquals(List.of("enter [g2]"), fences);
    }

    @Test
    public void geofencesThatCannotBeFetchedAreReported() throws Exception {
        startSdk(null);
        hear(AT_5_5);
        ZaltarenSdk.locationManager().requestLocationUpdates(request("b1"), listener);
        spinUntil(() -> !locations().isEmpty());
        // The dashboard is stopped only after positioning runs, and the geofence listener is added
        // after that, so fetching geofences for it fails.
        dashboard.stop();
        geofenceRecorder();
        spinUntil(() -> events.contains(LocationStatus.GEOFENCES_NOT_AVAILABLE));
        // spinUntil() returns without failing on a timeout, so the status is asserted here.
        assertTrue(events.contains(LocationStatus.GEOFENCES_NOT_AVAILABLE));
    }

    /** The route that delimits the running positioning is updated; the building's route for this device is the default. */
    @Test
    public void routeUpdatesDelimitTheRunningPositioning() throws Exception {
        startSdk(null);
        hear(AT_20_15);
        LocationManager manager = ZaltarenSdk.locationManager();
        manager.requestLocationUpdates(new LocationRequest.Builder(request("b1")).locationDelimitedByRoute(true).build(), listener);
        // AT_20_15 is heard as (20, 15). Kept to b1's default route from (5, 5) to (35, 5), the
        // position falls on the route at (20, 5).
        assertEquals(List.of(20.0, 5.0), nextPosition());

        List<Object> results = new CopyOnWriteArrayList<>();
        // Route 7 with delimiting switched off frees the position, which returns to (20, 15).
        manager.updateLocationParameters(route(7, "b1").locationDelimitedByRoute(false).build(), updateRecorder(results));
        spinUntil(() -> !results.isEmpty());
        assertEquals(7, ((LocationParametersUpdate) results.get(0)).getRouteId());
        assertEquals(List.of(20.0, 15.0), nextPosition());

        // route() switches delimiting back on. With no points given, the building's two-point
        // route is applied again.
        manager.updateLocationParameters(route(8, "b1").build(), updateRecorder(results));
        spinUntil(() -> results.size() == 2);
        LocationParametersUpdate applied = (LocationParametersUpdate) results.get(1);
        assertEquals(8, applied.getRouteId());
        assertEquals(2, applied.getRoutePoints().size());
        assertEquals(List.of(20.0, 5.0), nextPosition());
    }

    @Test
    public void parameterUpdateRules() throws Exception {
        // b1 has no route for any device here
        startSdk(DataSide.data(tmp, Map.of("buildings.json", s -> s.replace("\"route_points\"", "\"no_route\""))));
        LocationManager manager = ZaltarenSdk.locationManager();
        List<Object> results = new CopyOnWriteArrayList<>();
        LocationParametersUpdateListener updates = updateRecorder(results);
        manager.updateLocationParameters(route(7, "b1").build(), updates);
        // Refused with code 1 inside the call, because nothing is positioning yet.
        assertEquals(1, ((Error) results.remove(0)).getCode());

        hear(AT_20_15);
        manager.requestLocationUpdates(request("b1"), listener);
        spinUntil(() -> !locations().isEmpty());
        // "x1" is not numeric, so this list is refused with code 2 inside the call. The second
        // list is applied and kept as the numbers 123 and 456.
        manager.updateLocationParameters(new LocationParametersUpdate.Builder().devicesToFollow(List.of("123", "x1")).build(), updates);
        manager.updateLocationParameters(new LocationParametersUpdate.Builder().devicesToFollow(List.of("123", "456")).build(), updates);
        assertEquals(2, ((Error) results.get(0)).getCode());
        assertTrue(results.get(1) instanceof LocationParametersUpdate);
        assertEquals(Set.of(123L, 456L), ((LocationUpdatesControllerImpl) Dependencies.locationUpdates).getRealtimeState().getDevicesToFollow());

        results.clear();
        // Four updates are refused with code 2, each for its own reason, as the four distinct
        // messages show: route id 0, an empty building, a route with neither a building route nor
        // given points, and a point at (50, 5).
        List<Point> onTheRoute = List.of(point(5, 5), point(35, 5));
        manager.updateLocationParameters(route(0, "b1").addRoutePoints(onTheRoute).build(), updates);
        manager.updateLocationParameters(route(8, "").build(), updates);
        manager.updateLocationParameters(route(8, "b1").build(), updates);
        manager.updateLocationParameters(route(8, "b1").addRoutePoints(List.of(point(5, 5), point(50, 5))).build(), updates);
        spinUntil(() -> results.size() >= 4);
        Set<String> messages = new HashSet<>();
        for (Object result : results) {
            assertEquals(2, ((Error) result).getCode());
            messages.add(((Error) result).getMessage());
        }
        assertEquals(4, messages.size());
        // the refused route 0 was not applied
        assertEquals(List.of(20.0, 15.0), nextPosition());

        // a second, different request while running; then a result reaches the first pending update with its
        // routeId, once, and other ids are ignored (the broadcasts below arrive before the answers to the updates)
        events.clear();
        // Interval 200 differs from the running request, so positioning restarts and reports
        // STARTED again.
        manager.requestLocationUpdates(new LocationRequest.Builder(request("b1")).interval(200).build(), listener);
        spinUntil(() -> events.contains(LocationStatus.STARTED));
        results.clear();
        for (int id : new int[]{42, 9}) {
            // LocalBroadcastManager delivers on the main looper, so both broadcasts are handled
            // during spin(5), after the two route 9 updates are pending. Id 42 matches neither
            // update, and id 9 fails the first one with code 5.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(UPDATE + "ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE")
                    .putExtra(UPDATE + "EXTRA_UPDATE_RESULT", false).putExtra(UPDATE + "EXTRA_UPDATE_IDENTIFIER", id)
                    .putExtra(UPDATE + "EXTRA_UPDATE_ERROR", (Parcelable) NotificationFactory.createError(5, "refused")));
        }
        manager.updateLocationParameters(route(9, "b1").locationDelimitedByRoute(false).build(), updates);
        manager.updateLocationParameters(route(9, "b1").locationDelimitedByRoute(false).build(), updates);
        spin(5);
        assertEquals(2, results.size());
        assertEquals(5, ((Error) results.get(0)).getCode());
        // The second route 9 update is answered normally and applied.
        assertEquals(9, ((LocationParametersUpdate) results.get(1)).getRouteId());
    }

    private void startSdk(File data) throws Exception {
        // DashboardStandIn.start(data) serves the given copy; start() serves the dashboard's own
        // data.
        dashboard = data == null ? DashboardStandIn.start() : DashboardStandIn.start(data);
        ZaltarenSdk.init(app);
        ZaltarenSdk.configuration().setDashboardURL(dashboard.url());
        ZaltarenSdk.configuration().setApiKey("test-api-key");
        // Binding is set up last, before any request can start the service.
        DataSide.bindPositioningService();
    }

    private static LocationRequest request(String building) {
        // BLE is switched off, so the scans set by hear() are the only radio input.
        return new LocationRequest.Builder().buildingIdentifier(building).interval(100).useBle(false).build();
    }

    private static LocationParametersUpdate.Builder route(int id, String building) {
        // Delimiting is on by default; callers switch it off where needed.
        return new LocationParametersUpdate.Builder().buildingIdentifier(building).locationDelimitedByRoute(true).routeId(id);
    }

    private static Point point(double x, double y) {
        // The geographic coordinate is always (0, 0); only the cartesian position varies.
        return new Point("b1", "1", new Coordinate(0, 0), new CartesianCoordinate(x, y));
    }

    private int errorOf(LocationRequest request) throws InterruptedException {
        events.clear();
        ZaltarenSdk.locationManager().requestLocationUpdates(request, listener);
        spinUntil(() -> events.stream().anyMatch(e -> e instanceof Error));
        // Requires STOPPED right before the error. If the spin timed out without an error, this
        // fails while reading events.
        assertEquals(LocationStatus.STOPPED, events.get(events.size() - 2));
        return ((Error) events.get(events.size() - 1)).getCode();
    }

    /** The cartesian x and y of the next location. */
    private List<Double> nextPosition() throws InterruptedException {
        // Clears events so that only a location arriving after the call counts.
        events.clear();
        spinUntil(() -> !locations().isEmpty());
        CartesianCoordinate c = locations().get(0).getCartesianCoordinate();
        return List.of(c.getX(), c.getY());
    }

    private List<Location> locations() {
        return events.stream().filter(e -> e instanceof Location).map(e -> (Location) e).collect(Collectors.toList());
    }

    /** Runs the main looper in 50 ms steps while the stand-in answers, up to about 20 s. */
    private static void spinUntil(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 steps. Unlike DataSide.waitFor, it returns without failing when done
        // never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) spin(1);
    }

    private static void spin(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // idleFor advances the paused main looper's clock by 50 ms and runs whatever comes
            // due, and the real 10 ms sleep lets work on other threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static LocationListener recorder(List<Object> into) {
        // All three callbacks feed one list, so statuses, locations and errors stay in arrival
        // order.
        return new LocationListener() {
            @Override public void onLocationChanged(Location location) { into.add(location); }
            @Override public void onStatusChanged(LocationStatus status) { into.add(status); }
            @Override public void onError(Error error) { into.add(error); }
        };
    }

    private static LocationParametersUpdateListener updateRecorder(List<Object> into) {
        return new LocationParametersUpdateListener() {
            @Override public void onApplied(LocationParametersUpdate update) { into.add(update); }
            @Override public void onError(Error error) { into.add(error); }
        };
    }

    private static List<String> geofenceRecorder() {
        // Each event is stored as "enter " or "exit " plus the identifiers in list form, for
        // example "enter [g1]".
        List<String> fences = new CopyOnWriteArrayList<>();
        ZaltarenSdk.locationManager().addGeofenceListener(new GeofenceListener() {
            @Override public void onEnteredGeofences(List<Geofence> geofences) { fences.add("enter " + ids(geofences)); }
            @Override public void onExitedGeofences(List<Geofence> geofences) { fences.add("exit " + ids(geofences)); }
        });
        return fences;
    }

    private static List<String> ids(List<Geofence> geofences) {
        return geofences.stream().map(Geofence::getIdentifier).collect(Collectors.toList());
    }
}
