// Stand-in for the positioning engine: nearest match of a Wi-Fi scan against the building model's fingerprints.
package positioning;

import es.zaltaren.sdk.v1.messages.Responses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a building model {"fingerprints":[{"floor_id","x","y","aps":{"bssid":rssi}}]} and answers
 * each scan with the pose of the closest fingerprint (RMS of the signal differences, a missing
 * access point counting as -100 dBm). A scan sharing no access point with the model answers "user
 * not in building"; an empty scan, or no model, answers "calculating".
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
            return Responses.Response.newBuilder().setTimestamp(timestamp).setProvider("PHONE")
                    .setCalculating(Responses.Calculating.getDefaultInstance()).build();
        }
        Fingerprint best = null;
        double bestDistance = Double.MAX_VALUE;
        int bestCommon = 0;
        for (Fingerprint f : fingerprints) {
            Set<String> union = new HashSet<>(f.aps.keySet());
            union.addAll(scan.keySet());
            int common = 0;
            double sum = 0;
            for (String bssid : union) {
                Integer a = scan.get(bssid);
                Integer b = f.aps.get(bssid);
                if (a != null && b != null) {
                    common++;
                }
                double d = (a == null ? MISSING_RSSI : a) - (b == null ? MISSING_RSSI : b);
                sum += d * d;
            }
            double distance = Math.sqrt(sum / union.size());
            if (common > 0 && distance < bestDistance) {
                best = f;
                bestDistance = distance;
                bestCommon = common;
            }
        }
        if (best == null) {
            return Responses.Response.newBuilder().setTimestamp(timestamp).setProvider("PHONE")
                    .setUserNotInBuilding(Responses.UserNotInBuilding.getDefaultInstance()).build();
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
