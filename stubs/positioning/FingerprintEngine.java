// Stand-in for the positioning engine: nearest match of a Wi-Fi scan against the building model's fingerprints.
package positioning;

import es.zaltaren.sdk.v1.messages.Responses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wi-Fi mode: reads a building model {"fingerprints":[{"floor_id","x","y","aps":{"bssid":rssi}}]} and answers
 * each scan with the pose of the closest fingerprint (RMS of the signal differences over the
 * access points heard, one missing from the fingerprint counting as -100 dBm). A scan sharing no access point with the model answers "user
 * not in building"; an empty scan, or no model, answers "calculating".
 * Power proximity mode: reads the building's POIs and answers with the position of the POI whose
 * "beacon_mac" custom field is the strongest BLE device heard.
 */
public class FingerprintEngine {
    private static final int MISSING_RSSI = -100;

    private static final class Fingerprint {
        final int level;
        final float x;
        final float y;
        final Map<String, Integer> aps;

        Fingerprint(int level, float x, float y, Map<String, Integer> aps) {
            this.level = level;
            this.x = x;
            this.y = y;
            this.aps = aps;
        }
    }

    private final List<Fingerprint> fingerprints = new ArrayList<>();
    private final Map<String, Fingerprint> beaconPois = new HashMap<>();

    /** Loads the POIs ({"data":[...]} or an array) that carry a beacon_mac; false when none does. */
    public synchronized boolean loadBeaconPois(File pois) {
        beaconPois.clear();
        try {
            String text = new String(Files.readAllBytes(pois.toPath()), StandardCharsets.UTF_8).trim();
            JSONArray array = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject poi = array.getJSONObject(i);
                String mac = poi.optJSONObject("custom_fields") == null ? "" : poi.getJSONObject("custom_fields").optString("beacon_mac");
                if (!mac.isEmpty()) {
                    beaconPois.put(mac.toLowerCase(), new Fingerprint(Integer.parseInt(poi.getString("floor_id")),
                            (float) poi.getDouble("x"), (float) poi.getDouble("y"), new HashMap<>()));
                }
            }
        } catch (Exception e) {
            beaconPois.clear();
        }
        return !beaconPois.isEmpty();
    }

    /** BLE devices heard (address to RSSI) against the beacon POIs. */
    public synchronized Responses.Response locateBeacons(long timestamp, Map<String, Integer> devices) {
        if (beaconPois.isEmpty() || devices.isEmpty()) {
            return calculating(timestamp);
        }
        Fingerprint best = null;
        int bestRssi = Integer.MIN_VALUE;
        for (Map.Entry<String, Integer> device : devices.entrySet()) {
            Fingerprint poi = beaconPois.get(device.getKey().toLowerCase());
            if (poi != null && device.getValue() > bestRssi) {
                best = poi;
                bestRssi = device.getValue();
            }
        }
        if (best == null) {
            return notInBuilding(timestamp);
        }
        return position(timestamp, best.x, best.y, best.level, 3f, true);
    }

    private static Responses.Response calculating(long timestamp) {
        return Responses.Response.newBuilder().setTimestamp(timestamp).setProvider("PHONE")
                .setCalculating(Responses.Calculating.getDefaultInstance()).build();
    }

    private static Responses.Response notInBuilding(long timestamp) {
        return Responses.Response.newBuilder().setTimestamp(timestamp).setProvider("PHONE")
                .setUserNotInBuilding(Responses.UserNotInBuilding.getDefaultInstance()).build();
    }

    /** Loads the model file; false when it is missing or unreadable. */
    public synchronized boolean load(File model) {
        fingerprints.clear();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
            JSONArray array = json.getJSONArray("fingerprints");
            for (int i = 0; i < array.length(); i++) {
                JSONObject f = array.getJSONObject(i);
                JSONObject apsJson = f.getJSONObject("aps");
                Map<String, Integer> aps = new HashMap<>();
                for (java.util.Iterator<String> it = apsJson.keys(); it.hasNext(); ) {
                    String bssid = it.next();
                    aps.put(bssid.toLowerCase(), apsJson.getInt(bssid));
                }
                fingerprints.add(new Fingerprint(Integer.parseInt(f.getString("floor_id")),
                        (float) f.getDouble("x"), (float) f.getDouble("y"), aps));
            }
            return !fingerprints.isEmpty();
        } catch (Exception e) {
            fingerprints.clear();
            return false;
        }
    }

    public synchronized void clear() {
        fingerprints.clear();
    }

    /** An answer at a known pose (a cached or restored location), not yet converged. */
    public Responses.Response seed(long timestamp, float x, float y, int level, float radius) {
        return position(timestamp, x, y, level, radius, false);
    }

    public synchronized Responses.Response locate(long timestamp, Map<String, Integer> scan) {
        if (fingerprints.isEmpty() || scan.isEmpty()) {
            return calculating(timestamp);
        }
        Fingerprint best = null;
        double bestDistance = Double.MAX_VALUE;
        int bestCommon = 0;
        for (Fingerprint f : fingerprints) {
            int common = 0;
            double sum = 0;
            for (String bssid : scan.keySet()) {
                Integer a = scan.get(bssid);
                Integer b = f.aps.get(bssid);
                if (a != null && b != null) {
                    common++;
                }
                double d = (a == null ? MISSING_RSSI : a) - (b == null ? MISSING_RSSI : b);
                sum += d * d;
            }
            double distance = Math.sqrt(sum / scan.size());
            if (common > 0 && distance < bestDistance) {
                best = f;
                bestDistance = distance;
                bestCommon = common;
            }
        }
        if (best == null) {
            return notInBuilding(timestamp);
        }
        // about one metre of radius per 2 dB of mismatch, never under 2 m
        float radius = (float) Math.max(2.0, bestDistance / 2.0);
        return position(timestamp, best.x, best.y, best.level, radius, bestCommon >= 3);
    }

    private static Responses.Response position(long timestamp, float x, float y, int level, float radius, boolean converged) {
        Responses.Positioning positioning = Responses.Positioning.newBuilder()
                .setPose(Responses.Pose.newBuilder().setX(x).setY(y).setYaw(0f))
                .setLevel(level)
                .setRadius(radius)
                .setConverged(converged)
                .setYawConverged(false)
                .build();
        return Responses.Response.newBuilder().setTimestamp(timestamp).setProvider("PHONE").setPositioning(positioning).build();
    }
}
