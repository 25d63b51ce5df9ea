/*
 * Static helpers shared across the SDK. They build relative cache paths under buildings/ and
 * organization/ and make ErrorInfo errors, location-domain by default. They also build the ongoing
 * foreground-service notification, parse beacon UUID filters, build a positioning session's
 * header, and measure distance to a building's center.
 */
package es.zaltaren.sdk.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.ForegroundServiceNotificationOptions;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.realtime.RealTimeData;
import es.zaltaren.sdk.v1.messages.Messages;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.Identifier;

/** Shared helpers: cache paths below a user's cache folder, and SDK error factories. */
public final class NotificationFactory {
    private NotificationFactory() {
    }

    /** The cache folder of the current dashboard and user. */
    public static String cacheFolderName() {
        // CacheKeys.dashboardUserHash is read on every call, so the folder follows whatever hash
        // is current at that moment.
        return "zaltaren/" + CacheKeys.dashboardUserHash;
    }

    /** Example: ("b1", "paths.json") gives "buildings/b1/paths.json". */
    public static String buildingPath(String buildingId, String fileName) {
        return String.format("%s/%s/%s", "buildings", buildingId, fileName);
    }

    /**
     * Gives the same result as buildingPath; the sub-resource may itself contain slashes.
     */
    public static String buildResourcePath(String buildingId, String subResourcePath) {
        return buildingPath(buildingId, subResourcePath);
    }

    /**
     * Example: ("b1", "f2", "map.png") gives "buildings/b1/floors/f2/map.png".
     */
    public static String floorPath(String buildingId, String floorId, String fileName) {
        return buildingPath(buildingId, "floors/" + floorId + "/" + fileName);
    }

    /**
     * Relative like the building paths, but not inside any building's folder.
     */
    public static String organizationThemePath() {
        return "organization/theme.json";
    }

    public static Error createError(int code, String message) {
        // Errors without an explicit domain are put in the LOCATION domain.
        return createError(Error.Domain.LOCATION, code, message);
    }

    public static Error createError(Error.Domain domain, int code, String message) {
        ErrorInfo.Builder builder = new ErrorInfo.Builder();
        builder.domain = domain;
        builder.code = code;
        builder.message = message;
        return new ErrorInfo(builder);
    }

    /** The building has no positioning model (code 8005, as for a building not configured). */
    public static Error buildingModelError() {
        return createError(8005, "The building model could not be downloaded");
    }

    public static Error genericError() {
        // The domain is left as the builder's default, unlike createError, which always sets one.
        ErrorInfo.Builder builder = new ErrorInfo.Builder();
        builder.code = 1;
        builder.message = "Unexpected error";
        return new ErrorInfo(builder);
    }

    /**
     * The same id is passed every time a notification is created; Android creates the channel only
     * once and later calls with this id do not add another.
     */
    private static final String CHANNEL_ID = "zaltaren_positioning";

    /** The builder of the foreground-service notification; the channel is created on Android O and later. */
    public static Notification.Builder create(Context context, ForegroundServiceNotificationOptions options) {
        Notification.Builder builder;
        // Notification channels exist from API 26 (O); earlier versions use the builder without a
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Positioning", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // A null options object gives the default title and text; setOngoing(true) keeps the
        // notification from being swiped away while the service runs.
        return builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(options != null ? options.getTitle() : "Positioning")
                .setContentText(options != null ? options.getMessage() : "Locating you in the building")
                .setOngoing(true);
    }

    public static Notification createNotification(Context context, ForegroundServiceNotificationOptions options) {
        // Calling this creates or refreshes the channel on Android O and later before the
        // notification is built.
        return create(context, options).build();
    }

    /** Beacon UUID filters as altbeacon identifiers; unparsable ones are left out. */
    public static List<Identifier> toIdentifiers(List<String> filters) {
        List<Identifier> identifiers = new ArrayList<>();
        if (filters != null) {
            for (String filter : filters) {
                try {
                    // Identifier.parse throws IllegalArgumentException on malformed input, so bad
                    // filters are dropped while the others keep their order; a null list gives an
                    // empty one.
                    identifiers.add(Identifier.parse(filter));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return identifiers;
    }

    public static Messages.SessionHeader buildSessionHeader(String deviceInfo, LocationRequest request, long sessionTimestamp, String buildingIdentifier, Date modelDate) {
        // A null model date is recorded as timestamp 0, and the request is stored as its toString
        // text.
        return Messages.SessionHeader.newBuilder()
                .setDeviceInfo(deviceInfo)
                .setRequest(request.toString())
                .setSessionTimestamp(sessionTimestamp)
                .setBuildingIdentifier(buildingIdentifier)
                .setModelTimestamp(modelDate == null ? 0 : modelDate.getTime())
                .build();
    }

    /** Metres from the building's center to an outdoor location. */
    public static float distance(Building building, Location location) {
        float[] result = new float[1];
        // Location.distanceBetween writes the distance in metres into result[0]; the other slots
        // it can fill are not requested.
        Location.distanceBetween(building.getCenter().getLatitude(), building.getCenter().getLongitude(),
                location.getLatitude(), location.getLongitude(), result);
        return result[0];
    }

    public static RealTimeData toRealTimeData(es.zaltaren.sdk.model.cartography.Building building, RealTimeResponse response) {
        // Only forwards to the response, which does the conversion.
        return response.toRealTimeData(building);
    }
}
