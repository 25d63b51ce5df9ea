/*
 * Periodic positioning loop around a FingerprintEngine, driven by a Runnable reposted on the main
 * looper. configure sets the file and mode, and must come first, since start reads both to load
 * the engine, optionally seeds a first answer from lastLocation and posts the first tick. Each
 * tick runs step and reposts itself until stop clears running. step pings the listener, then
 * either gathers a Wi-Fi scan or drains the BLE devices heard since the previous step, and passes
 * the engine's Response to the listener.
 */
package es.zaltaren.sdk.v1.provider.common;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.internal.NavigationConfig;
import es.zaltaren.sdk.internal.ServerListener;
import es.zaltaren.sdk.internal.WifiScanThrottle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import positioning.FingerprintEngine;

/**
 * A positioning provider. The PHONE provider drives the positioning engine with the phone's own
 * sensors: every interval it reads the Wi-Fi scan results Android reports (in power proximity
 * mode, the BLE devices heard), tells the engine and hands the engine's answer to the listener.
 * Runs on the main looper.
 */
public class ServerBase {

    public enum ServerDescriptor {PHONE, EXTERNAL}

    /** Seed the first answer with lastLocation (a cached location in the same building). */
    public boolean useLastLocation;
    /** Resume from lastLocation after a pause (battery saver). */
    public boolean restoreLocation;
    /**
     * Read only by start, and only while useLastLocation or restoreLocation is set and the
     * location has a Cartesian coordinate.
     */
    public Location lastLocation;

    private final ServerDescriptor descriptor;
    private final Context context;
    private final ServerListener listener;
    private final FingerprintEngine engine = new FingerprintEngine();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because tick reads it without the lock that start and stop hold; once false, a tick
     * already queued returns without stepping or reposting.
     */
    private volatile boolean running;
    private int interval = 1000;
    private String modelPath;
    private boolean powerProximity;

    /**
     * Maps each BLE address to its latest RSSI since the previous step; bleCallback fills it and
     * step drains it, both under this map's lock, so a device heard twice in one interval keeps
     * only its last reading.
     */
    private final Map<String, Integer> bleDevices = new HashMap<>();
    private final ScanCallback bleCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            synchronized (bleDevices) {
                bleDevices.put(result.getDevice().getAddress(), result.getRssi());
            }
        }
    };

    /**
     * Each run steps once and then posts itself again after interval, so ticks are spaced by
     * interval plus the time step takes.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            step();
            handler.postDelayed(this, interval);
        }
    };

    public ServerBase(ServerDescriptor descriptor, Context context, ServerListener listener) {
        this.descriptor = descriptor;
        // The application context is kept when there is one, so a long-lived provider does not
        // hold on to an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /** The model (Wi-Fi fingerprints) or, in power proximity mode, the POI file to position with. */
    public synchronized void configure(String modelPath, boolean powerProximity) {
        this.modelPath = modelPath;
        this.powerProximity = powerProximity;
    }

    public ServerDescriptor getDescriptor() {
        return descriptor;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start(int intervalMillis) {
        // The loop never runs faster than every 100 ms: start(50) gives 100, and start(2000) keeps
        // 2000.
        interval = Math.max(intervalMillis, 100);
        // In power proximity mode the file is read as beacon POIs, otherwise as a Wi-Fi model; a
        // null path counts as not loaded without touching the engine.
        boolean loaded = modelPath != null
                && (powerProximity ? engine.loadBeaconPois(new File(modelPath)) : engine.load(new File(modelPath)));
        if (powerProximity) {
            bleScan(true);
        }
        running = true;
        // A tick queued by an earlier start is removed before the new one is posted, so repeated
        // start calls never run two loops.
        handler.removeCallbacks(tick);
        if (!loaded) {
            // nothing to position with yet: the engine keeps answering "calculating"
            engine.clear();
        }
        // The seeded Response reaches the listener before the first tick; the floor goes through
        // parseLevel and the accuracy is passed unchanged.
        if ((useLastLocation || restoreLocation) && lastLocation != null && lastLocation.getCartesianCoordinate() != null) {
            CartesianCoordinate c = lastLocation.getCartesianCoordinate();
            listener.onResponse(engine.seed(System.currentTimeMillis(), (float) c.getX(), (float) c.getY(),
                    parseLevel(lastLocation.getFloorIdentifier()), lastLocation.getAccuracy()));
            // restoreLocation seeds once and is cleared here, while useLastLocation stays set and
            // seeds again on every start.
            restoreLocation = false;
        }
        handler.post(tick);
    }

    /** Drops the pending turn; the next start begins afresh. */
    public void flush() {
        // Pushes the next step a full interval away: the queued tick is dropped and, only while
        // running, posted again with the whole delay.
        handler.removeCallbacks(tick);
        if (running) {
            handler.postDelayed(tick, interval);
        }
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(tick);
        if (powerProximity) {
            bleScan(false);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private void bleScan(boolean start) {
        // getDefaultAdapter is null on devices without Bluetooth and getBluetoothLeScanner is null
        // while Bluetooth is off; in both cases nothing is started or stopped.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null && start) {
                scanner.startScan(bleCallback);
            } else if (scanner != null) {
                scanner.stopScan(bleCallback);
            }
        } catch (SecurityException e) {
            // without the Bluetooth permissions nothing is heard
        }
    }

    @SuppressWarnings("deprecation")
    private void step() {
        long now = System.currentTimeMillis();
        listener.onMessage(Messages.ZaltarenMessage.newBuilder().setTimestamp(now)
                .setPing(Messages.Ping.getDefaultInstance()).build());
        Map<String, Integer> scan = new HashMap<>();
        // With Wi-Fi disabled or in power proximity mode the scan map stays empty and no WifiScan
        // message is sent.
        if (NavigationConfig.wifiEnabled && !powerProximity) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                // A new scan is requested only when the throttle allows it or throttling is
                // ignored; getScanResults then returns the latest results Android holds, possibly
                // from an earlier scan.
                if (NavigationConfig.ignoreWifiThrottling || WifiScanThrottle.shouldScan(context, false)) {
                    wifi.startScan();
                }
                List<ScanResult> results = wifi.getScanResults();
                Messages.WifiScan.Builder message = Messages.WifiScan.newBuilder();
                if (results != null) {
                    for (ScanResult r : results) {
                        // BSSIDs go to the engine lower-cased but into the message as reported; a
                        // BSSID listed twice keeps only its last level in the map.
                        scan.put(r.BSSID.toLowerCase(), r.level);
                        message.addAccessPoints(Messages.AccessPoint.newBuilder().setBssid(r.BSSID).setRssi(r.level));
                    }
                }
                listener.onMessage(Messages.ZaltarenMessage.newBuilder().setTimestamp(now).setWifiScan(message).build());
            }
        }
        Responses.Response response;
        if (powerProximity) {
            Map<String, Integer> devices;
            synchronized (bleDevices) {
                // Copying and clearing under one lock means each step uses exactly the devices
                // heard since the previous step, or an empty map if none were heard.
                devices = new HashMap<>(bleDevices);
                bleDevices.clear();
            }
            response = engine.locateBeacons(now, devices);
        } else {
            response = engine.locate(now, scan);
        }
        listener.onResponse(response);
    }

    /**
     * Floor identifiers that are not plain integers fall back to 0: "-1" gives -1, while "B1" and
     * null both give 0.
     */
    private static int parseLevel(String floorIdentifier) {
        try {
            return Integer.parseInt(floorIdentifier);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
