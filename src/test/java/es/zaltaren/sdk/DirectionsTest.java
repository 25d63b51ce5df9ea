/*
 * Checks route computation over the dashboard's path graph for building b1, through
 * directionsManager().requestDirections. The DataSide.Sdk rule gives each test a new SDK and
 * dashboard, signed in with "test-api-key". Every answer goes through one shared handler into
 * answers, and offMain records whether any answer arrived off the main looper. request() clears
 * answers, sends the request, idles the main looper until an answer arrives, and checks that
 * exactly one came, on the main looper. useGraph() swaps in a dashboard whose data carries a given
 * graph for b1.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.Dependencies;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.dashboard.DashboardStandIn;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {
    /**
     * Holds the data copies made by useGraph; the rule deletes them after each test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    @Rule public final DataSide.Sdk sdk = new DataSide.Sdk("test-api-key");
    /** Every answer; offMain tells whether one came off the main looper. */
    private final List<Object> answers = new ArrayList<>();
    /**
     * Never reset: once one answer comes off the main looper, every later request() in the same
     * test fails.
     */
    private boolean offMain;

    /**
     * Shared by all requests, so each test reads outcomes only from answers.
     */
    private final Handler<Route> handler = new Handler<Route>() {
        @Override public void onSuccess(Route route) { note(route); }
        @Override public void onFailure(Error error) { note(error); }
    };

    private void note(Object answer) {
        // Looper.myLooper() is null on a thread without a looper, and that case also counts as off
        // the main one.
        offMain |= Looper.myLooper() != Looper.getMainLooper();
        answers.add(answer);
    }

    private static Point at(String building, String floor, double x, double y) {
        // Only building, floor and cartesian x, y vary; the geographic coordinate is always (0,
        // 0).
        return new Point(building, floor, new Coordinate(0, 0), new CartesianCoordinate(x, y));
    }

    private Object request(DirectionsRequest request) throws InterruptedException {
        answers.clear();
        ZaltarenSdk.directionsManager().requestDirections(request, handler);
        // Runs up to 500 rounds of idle plus a 10 ms sleep, about 5 s, and stops at the first
        // answer.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails if the wait timed out with no answer, or if two answers came in the same round.
        assertEquals(1, answers.size());
        assertFalse("answered off the main looper", offMain);
        return answers.get(0);
    }

    /** From the ground floor to the first floor over the stand-in's path graph. */
    @Test
    public void routesBetweenTwoPointsWithIndications() throws Exception {
        Route route = (Route) request(new DirectionsRequest.Builder()
                .from(at("b1", "1", 5, 5), null).to(at("b1", "2", 20, 15)).build());

        // n1 -> n2 -> n3 (30 m east), n4 (10 m north), lift to floor 2, n7 -> n6 (15 m west)
        assertEquals(55, route.getDistance(), 1e-6);
        assertEquals("[Go ahead 30 m, Turn left and go ahead 10 m, Go up to level 1, Turn left and go ahead 15 m, You have arrived]",
                route.getIndications().toString());
        // Distance covered before each indication: 0 before the first, 30 after the 30 m leg, 40
        // after the 10 m turn, still 40 after the lift (which adds nothing), and 55 on arrival.
        double[] accumulated = {0, 30, 40, 40, 55};
        for (int i = 0; i < accumulated.length; i++) {
            assertEquals(accumulated[i], route.getIndications().get(i).distanceAccumulated, 1e-6);
        }
        Indication floorChange = route.getIndications().get(2);
        assertEquals(Indication.Type.CHANGE_FLOOR, floorChange.getType());
        // The route goes one floor up, from "1" to "2".
        assertEquals(1, floorChange.getNeededLevelChange());
        // The last step ends at the requested destination, x = 20 on floor "2".
        Point end = route.getSteps().get(route.getSteps().size() - 1).getTo();
        assertEquals("2", end.getFloorIdentifier());
        assertEquals(20, end.getCartesianCoordinate().getX(), 1e-6);
    }

    /** A POI identifier routes to that POI and the route carries it; an unknown one is not found (3042). */
    @Test
    public void routesToAPoiByIdentifier() throws Exception {
        Route route = (Route) request(new DirectionsRequest.Builder().from(at("b1", "1", 5, 5), null).to("p2").build());
        // The destination comes from p2's own position in the data, on floor "2" at x = 30.
        assertEquals("p2", route.getPoiTo().getIdentifier());
        Point end = route.getSteps().get(route.getSteps().size() - 1).getTo();
        assertEquals("2", end.getFloorIdentifier());
        assertEquals(30, end.getCartesianCoordinate().getX(), 1e-6);

        Error error = (Error) request(new DirectionsRequest.Builder().from(at("b1", "1", 5, 5), null).to("nope").build());
        assertEquals(3042, error.getCode());
        assertEquals(Error.Domain.ROUTE, error.getDomain());
    }

    /** A second request from the same building is answered from the held building and graph, once. */
    @Test
    public void reusesTheHeldBuildingAndGraph() throws Exception {
        // The first request makes the router fetch and hold b1 and its graph. The held graph
        // object is kept so the refetch below can be spotted.
        request(new DirectionsRequest.Builder().from(at("b1", "1", 5, 5), null).to(at("b1", "1", 35, 5)).build());
        Object held = Dependencies.directionsRouter.currentGraph;
        answers.clear();

        // A start given by its coordinate alone, 3 m north of the n2-n3 corridor.
        Point start = new Point("b1", "1", Dependencies.directionsRouter.currentBuilding.toCoordinate(new CartesianCoordinate(20, 8)), null);
        ZaltarenSdk.directionsManager().requestDirections(new DirectionsRequest.Builder()
                .from(start, null).to(at("b1", "1", 35, 15)).build(), handler);
        // One idle is enough, because the answer uses the held data without waiting on the
        // dashboard.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertEquals("[Go ahead 3 m, Turn left and go ahead 15 m, Turn left and go ahead 10 m, You have arrived]",
                ((Route) answers.get(0)).getIndications().toString());
        // The building and graph are fetched again behind it; that must not answer a second time.
        for (int i = 0; i < 500 && Dependencies.directionsRouter.currentGraph == held; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs anything the refetch posted, so a second answer would already be in answers before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
    }

    /** Each invalid request is refused with 3031, never inside the call; so is one from a building the dashboard lacks. */
    @Test
    public void refusesInvalidRequestsWith3031() throws Exception {
        Point inB1 = at("b1", "1", 5, 5);
        Point outdoor = new Point(new Coordinate(40.4, -3.7));
        // In order: no origin, no destination, an empty POI identifier, an outdoor origin, an
        // outdoor destination, and a destination in another building.
        DirectionsRequest[] invalid = {
                new DirectionsRequest.Builder().to(inB1).build(),
                new DirectionsRequest.Builder().from(inB1, null).build(),
                new DirectionsRequest.Builder().from(inB1, null).to("").build(),
                new DirectionsRequest.Builder().from(outdoor, null).to(inB1).build(),
                new DirectionsRequest.Builder().from(inB1, null).to(outdoor).build(),
                new DirectionsRequest.Builder().from(inB1, null).to(at("b2", "1", 5, 5)).build(),
        };
        for (DirectionsRequest request : invalid) {
            answers.clear();
            // A refused request returns false and its error is posted, so the error is delivered
            // only when the main looper runs.
            assertFalse(ZaltarenSdk.directionsManager().requestDirections(request, handler));
            assertTrue("answered inside the call", answers.isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, answers.size());
            assertEquals(3031, ((Error) answers.get(0)).getCode());
            assertEquals(Error.Domain.ROUTE, ((Error) answers.get(0)).getDomain());
        }
        // a building the dashboard does not have
        Error unknown = (Error) request(new DirectionsRequest.Builder().from(at("nope", "1", 5, 5), null).to(at("nope", "1", 9, 9)).build());
        assertEquals(3031, unknown.getCode());
        assertEquals(Error.Domain.ROUTE, unknown.getDomain());
    }

    /**
     * Graph rules: no graph gives 3041; ONLY_ACCESSIBLE leaves out inaccessible links (a stair
     * n2-n6 here), names them as restrictions and routes by the lift instead.
     */
    @Test
    public void followsTheGraphRules() throws Exception {
        // Reused below. Each build() reflects the builder's state at that moment, so the
        // accessibility mode set later stays on the builder.
        DirectionsRequest.Builder upstairs = new DirectionsRequest.Builder()
                .from(at("b1", "1", 5, 5), null).to(at("b1", "2", 20, 15));
        // paths.json becomes {"b1":{}}, a graph with nothing in it.
        useGraph("{}");
        Error error = (Error) request(upstairs.build());
        assertEquals(3041, error.getCode());

        // Starts from the default b1 graph and adds one link, from n2 to n6, marked not
        // accessible.
        JSONObject graph = new JSONObject(new String(Files.readAllBytes(new File(DashboardStandIn.DEFAULT_DATA, "paths.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("b1");
        graph.getJSONArray("links").put(new JSONObject().put("origin", "n2").put("destination", "n6").put("accessible", false));
        useGraph(graph.toString());
        Route stairs = (Route) request(upstairs.build());
        // With no mode set, the new link is used, giving 25 m instead of the 55 m lift route, and
        // nothing is restricted.
        assertEquals(15 + 10, stairs.getDistance(), 1e-6);
        assertTrue(stairs.restrictions.isEmpty());
        Route lift = (Route) request(upstairs.accessibilityMode(DirectionsRequest.AccessibilityMode.ONLY_ACCESSIBLE).build());
        assertEquals(55, lift.getDistance(), 1e-6);
        // The inaccessible link is left out, so the 55 m lift route comes back with one
        // restriction.
        assertEquals(1, lift.restrictions.size());
    }

    /** A new dashboard (so nothing held) serving the stand-in's data with this graph for b1. */
    private void useGraph(String graph) throws Exception {
        // paths.json is replaced whole, so b1 is the only building with a graph; all other files
        // are copied unchanged.
        File data = DataSide.data(temp, Map.of("paths.json", paths -> "{\"b1\":" + graph + "}"));
        sdk.dashboard.stop();
        // Stored in the rule so that after() stops this dashboard rather than the one stopped
        // above.
        sdk.dashboard = DashboardStandIn.start(data);
        // The configuration is pointed at the new dashboard and given the key again.
        ZaltarenSdk.configuration().setDashboardURL(sdk.dashboard.url());
        ZaltarenSdk.configuration().setApiKey("test-api-key");
    }
}
