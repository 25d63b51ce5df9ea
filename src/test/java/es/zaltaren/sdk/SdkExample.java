/*
 * Runs the SDK's public flow inside Robolectric and prints what each step answers. Each step feeds
 * the next: the dashboard's URL goes into the configuration, the first building's identifier goes
 * into the route request and the location request, and a Wi-Fi scan plus a bound
 * PositioningService are put in place before location updates start. Most SDK calls answer through
 * a Handler callback, so await turns each into a returned value by idling the main looper until
 * the callback fires.
 */
package es.zaltaren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.Building;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.internal.PositioningService;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.Handler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.dashboard.DashboardStandIn;

/**
 * The SDK's example, run by an app (here Robolectric is the Android host): the dashboard stand-in, init, API key,
 * buildings, a route, positioning started and stopped. Not a test: README: mvn -B -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
  @Test
  public void run() throws Exception {
    DashboardStandIn dashboard = DashboardStandIn.start();
    Application app = RuntimeEnvironment.getApplication();
    ZaltarenSdk.init(app);
    // The URL and key are set right after init and before any request below, so the building and
    // route calls already carry them.
    ZaltarenSdk.configuration().setDashboardURL(dashboard.url());
    ZaltarenSdk.configuration().setApiKey("example-api-key");

    // The building list is read through internalConfig with default network options. await either
    // returns a non-null list or throws, so buildings is never null here.
    List<Building> buildings = await(handler ->
        ZaltarenSdk.configuration().internalConfig.fetchBuildingList(new NetworkOptionsImpl.Builder().build(), handler));
    System.out.println("Buildings: " + buildings);

    // If the dashboard answers an empty list, get(0) throws IndexOutOfBoundsException. The route
    // and the location request both use this first building's identifier.
    Building building = buildings.get(0);
    DirectionsRequest request = new DirectionsRequest.Builder()
        .from(new Point(building.getIdentifier(), "1", null, new CartesianCoordinate(5, 5)), null)
        .to(new Point(building.getIdentifier(), "2", null, new CartesianCoordinate(20, 15)))
        .build();
    Route route = await(handler -> ZaltarenSdk.directionsManager().requestDirections(request, handler));
    System.out.println("Route: " + route);
    System.out.println("Indications: " + route.getIndications());

    // The Wi-Fi access points the phone hears (Android's WifiManager; here Robolectric's shadow).
    List<ScanResult> scan = new ArrayList<>();
    // BSSIDs and levels are paired by index. ScanResult.level is in dBm, so -53 is the strongest
    // entry and -83 the weakest. levels must be at least as long as bssids, or the loop throws
    // ArrayIndexOutOfBoundsException.
    String[] bssids = {"AA:BB:CC:00:00:01", "AA:BB:CC:00:00:02", "AA:BB:CC:00:00:03", "AA:BB:CC:00:01:01"};
    int[] levels = {-53, -66, -70, -83};
    for (int i = 0; i < bssids.length; i++) {
      ScanResult result = new ScanResult();
      result.BSSID = bssids[i];
      result.level = levels[i];
      scan.add(result);
    }
    // The shadow WifiManager hands this list back from getScanResults. It is set before
    // requestLocationUpdates is called.
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
    // Android binds the positioning service; Robolectric is told which service answers the binding.
    PositioningService service = Robolectric.buildService(PositioningService.class).create().get();
    // Under Robolectric, bindService to PositioningService delivers this binder, taken from the
    // service instance created just above.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, PositioningService.class), service.onBind(null));

    // Holds the latest reported location. The wait loop below only checks whether it is still
    // null, so it stops at the first report.
    AtomicReference<Location> location = new AtomicReference<>();
    ZaltarenSdk.locationManager().requestLocationUpdates(
        new LocationRequest.Builder().buildingIdentifier(building.getIdentifier()).build(), new LocationListener() {
          @Override public void onLocationChanged(Location l) { System.out.println("Location: " + l); location.set(l); }
          @Override public void onStatusChanged(LocationStatus status) { System.out.println("Status: " + status); }
          @Override public void onError(Error error) { System.out.println("Error: " + error); }
        });
    // This runs at most 300 rounds. Each round moves the main looper's clock on by 100 ms, about
    // 30 s of looper time in all, and sleeps 10 ms of real time so other threads can post back. If
    // no location comes, the loop simply ends and run carries on without failing.
    for (int i = 0; i < 300 && location.get() == null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
    ZaltarenSdk.locationManager().removeUpdates();
    // Idling one more second after removeUpdates runs the work posted by the teardown before the
    // dashboard is stopped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    dashboard.stop();
  }

  /**
   * Lets await start any SDK call that takes a Handler, written as a lambda that passes the
   * handler on.
   */
  interface Call<T> { void start(Handler<T> handler); }

  /** Runs an SDK call and waits on the main looper for its answer. */
  static <T> T await(Call<T> call) throws InterruptedException {
    // The type is Object because the answer is either a T or an Error. Null means no answer yet,
    // so a success carrying null cannot be told apart from silence and ends in the exception
    // below.
    AtomicReference<Object> answer = new AtomicReference<>();
    call.start(new Handler<T>() {
      @Override public void onSuccess(T value) { answer.set(value); }
      @Override public void onFailure(Error error) { answer.set(error); }
    });
    // This waits at most 500 rounds, about 5 s of real time. Unlike idleFor in run, idle() only
    // runs tasks that are already due and does not move the looper's clock.
    for (int i = 0; i < 500 && answer.get() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // Only an answer that is neither null nor an Error is returned. The cast to T is unchecked.
    if (!(answer.get() instanceof Error) && answer.get() != null) {
      @SuppressWarnings("unchecked") T value = (T) answer.get();
      return value;
    }
    // The message carries the Error, or "null" when nothing answered within the rounds.
    throw new IllegalStateException("SDK answered " + answer.get());
  }
}
