/*
 * Test helpers shared by the SDK's Robolectric tests. The Sdk rule and start() launch a
 * DashboardStandIn, re-initialise ZaltarenSdk on the test application and point it at the
 * dashboard's URL. Every other helper reads ZaltarenSdk.configuration(), so start() must run
 * first. hear() sets what the shadow WifiManager returns to scans, bindPositioningService()
 * registers a created PositioningService for bindService, and data() copies
 * DashboardStandIn.DEFAULT_DATA with per-file text changes, for a dashboard started on the copy.
 * waitFor() and Result turn an asynchronous Handler into a returned value by idling the main
 * looper until an outcome arrives.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ConfigStorageImpl;
import es.zaltaren.sdk.internal.Dependencies;
import es.zaltaren.sdk.internal.MapDataApi;
import es.zaltaren.sdk.location.internal.PositioningService;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.dashboard.DashboardStandIn;

/** Test support for the SDK: a fresh SDK on a dashboard stand-in, handler results, Wi-Fi scans, the bound service. */
final class DataSide {
    /** The access points of the stand-in building model. */
    static final String[] APS = {"AA:BB:CC:00:00:01", "AA:BB:CC:00:00:02", "AA:BB:CC:00:00:03",
            "AA:BB:CC:00:01:01", "AA:BB:CC:00:01:02", "AA:BB:CC:00:01:03"};

    /**
     * Only static helpers and nested types live here; the class is never instantiated.
     */
    private DataSide() {
    }

    /** A test's dashboard stand-in and fresh SDK ({@link #start}), signed in with apiKey when one is given. */
    static final class Sdk extends ExternalResource {
        /**
         * When null, before() leaves the configuration without an API key.
         */
        private final String apiKey;
        /**
         * Not final: a test may stop this dashboard and store a new one here, and after() then
         * stops the new one.
         */
        DashboardStandIn dashboard;

        Sdk(String apiKey) {
            this.apiKey = apiKey;
        }

        @Override
        protected void before() throws IOException {
            // start() re-initialises the SDK, so the key is set afterwards, on the configuration
            // that start() created.
            dashboard = start();
            if (apiKey != null) {
                ZaltarenSdk.configuration().setApiKey(apiKey);
            }
        }

        @Override
        protected void after() {
            dashboard.stop();
        }
    }

    /** Starts a stand-in and an SDK made for this test's application, pointed at it. */
    static DashboardStandIn start() throws IOException {
        DashboardStandIn dashboard = DashboardStandIn.start();
        // The SDK's dependencies are static. Clearing the context before init lets each test start
        // from a new object graph, as PositioningTest's setup also does.
        Dependencies.context = null;
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        ZaltarenSdk.configuration().setDashboardURL(dashboard.url());
        return dashboard;
    }

    /** What the next Wi-Fi scans hear of {@link #APS}, in that order. */
    static void hear(int... rssi) {
        // Entry i pairs APS[i] with rssi[i], so hear(-53, -66) gives two results, for the first
        // two access points. Passing no values gives an empty scan, and passing more than six
        // throws ArrayIndexOutOfBoundsException.
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < rssi.length; i++) {
            ScanResult result = new ScanResult();
            result.BSSID = APS[i];
            result.level = rssi[i];
            scan.add(result);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The list replaces any earlier one and stays in effect until the next call.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
    }

    /** Robolectric binds no service by itself: it is handed the one Android would create. */
    static void bindPositioningService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate, and onBind(null) returns the binder that
        // bindService for this component name then receives. PositioningTest calls this after init
        // and before any location request.
        PositioningService service = Robolectric.buildService(PositioningService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PositioningService.class), service.onBind(null));
    }

    /** A copy of the stand-in's data set with some files changed. */
    static File data(TemporaryFolder tmp, Map<String, UnaryOperator<String>> changes) throws IOException {
        // Each call gets a new, empty folder, so copies never overwrite one another.
        File dir = tmp.newFolder();
        Path source = DashboardStandIn.DEFAULT_DATA.toPath();
        // Files.walk lists a directory before its entries, so each directory is created before
        // anything is copied into it. The root itself maps to dir.
        for (Path from : Files.walk(source).collect(Collectors.toList())) {
            Path to = dir.toPath().resolve(source.relativize(from).toString());
            // Changes are keyed by file name alone. A key matches that name at any depth, and a
            // key naming a directory is ignored, because directories are handled first.
            UnaryOperator<String> change = changes.get(from.getFileName().toString());
            if (Files.isDirectory(from)) {
                Files.createDirectories(to);
            } else if (change == null) {
                Files.copy(from, to);
            } else {
                // Example: {"paths.json": s -> "{}"} writes {} in place of the copied paths.json,
                // and every other file is copied byte for byte.
                Files.writeString(to, change.apply(Files.readString(from)));
            }
        }
        return dir;
    }

    static MapDataApi api() {
        // Valid only after init; the value is read from the current SDK's configuration.
        return ZaltarenSdk.configuration().internalConfig;
    }

    static NetworkOptions options(NetworkOptions.CacheStrategy strategy, boolean preloadImages) {
        return new NetworkOptionsImpl.Builder().setCacheStrategy(strategy).setPreloadImages(preloadImages).build();
    }

    /** A file of the current user's data cache. */
    static File cached(String path) {
        // The cast throws ClassCastException if the configuration holds any storage other than
        // ConfigStorageImpl.
        ConfigStorageImpl storage = (ConfigStorageImpl) ZaltarenSdk.configuration().storage;
        storage.prepare();
        return storage.dataCache.file(path);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static File write(File file, String text) {
        // The result of mkdirs is ignored; if the parent cannot be made, the write below fails.
        file.getParentFile().mkdirs();
        try {
            return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
        } catch (IOException e) {
            // An IOException becomes an AssertionError, so callers need no throws clause and the
            // test fails on it.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier condition) {
        // The condition is tested before each round, so a condition that already holds returns at
        // once. Otherwise each round runs the due main-looper tasks and sleeps 5 ms, and 2000
        // rounds give about 10 s.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A condition still false after the last round fails the test here.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Makes the call with a new handler and returns its value. */
    static <T> T value(Consumer<Result<T>> call) {
        // The call must hand result to an SDK method. value() then waits for its outcome and fails
        // the test if that outcome is an Error.
        Result<T> result = new Result<>();
        call.accept(result);
        return result.value();
    }

    /** Makes the call with a new handler and returns the code of its error. */
    static <T> int errorCode(Consumer<Result<T>> call) {
        // Fails the test with "expected an error" when the call succeeds instead.
        Result<T> result = new Result<>();
        call.accept(result);
        return result.error().getCode();
    }

    /** A handler that keeps the first outcome. */
    static final class Result<T> implements Handler<T> {
        /**
         * Marks a success with null, because a null outcome means nothing has arrived yet.
         */
        private static final Object NULL = new Object();
        /**
         * Holds the first outcome, which is a T, an Error or NULL. compareAndSet from null ignores
         * every later callback.
         */
        private final AtomicReference<Object> outcome = new AtomicReference<>();

        @Override
        public void onSuccess(T obtained) {
            // onSuccess(null) stores NULL, which await() turns back into null.
            outcome.compareAndSet(null, obtained == null ? NULL : obtained);
        }

        @Override
        public void onFailure(Error error) {
            outcome.compareAndSet(null, error);
        }

        /**
         * Waits through waitFor, so for at most about 10 s, and maps NULL back to null.
         */
        Object await() {
            waitFor(() -> outcome.get() != null);
            Object value = outcome.get();
            return value == NULL ? null : value;
        }

        @SuppressWarnings("unchecked")
        T value() {
            Object value = await();
            if (value instanceof Error) {
                fail("failed: " + value);
            }
            return (T) value;
        }

        Error error() {
            Object value = await();
            // A success, null included, fails the test and shows the value it got.
            assertTrue("expected an error, got " + value, value instanceof Error);
            return (Error) value;
        }
    }
}
