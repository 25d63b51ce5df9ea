package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

/** Shared helpers: cache paths below a user's cache folder, and SDK error factories. */
public final class NotificationFactory {
    private NotificationFactory() {
    }

    /** The cache folder of the current dashboard and user. */
    public static String cacheFolderName() {
        return "zaltaren/" + CacheKeys.dashboardUserHash;
    }

    /** Example: ("b1", "paths.json") gives "buildings/b1/paths.json". */
    public static String buildingPath(String buildingId, String fileName) {
        return String.format("%s/%s/%s", "buildings", buildingId, fileName);
    }

    public static String buildResourcePath(String buildingId, String subResourcePath) {
        return buildingPath(buildingId, subResourcePath);
    }

    public static String floorPath(String buildingId, String floorId, String fileName) {
        return buildingPath(buildingId, "floors/" + floorId + "/" + fileName);
    }

    public static String organizationThemePath() {
        return "organization/theme.json";
    }

    public static Error createError(int code, String message) {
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
        ErrorInfo.Builder builder = new ErrorInfo.Builder();
        builder.code = 1;
        builder.message = "Unexpected error";
        return new ErrorInfo(builder);
    }

    // S2 block: location-side helpers below this line

    private static final String CHANNEL_ID = "zaltaren_positioning";

    /** The builder of the foreground-service notification; the channel is created on Android O and later. */
    public static android.app.Notification.Builder create(android.content.Context context, es.zaltaren.sdk.location.ForegroundServiceNotificationOptions options) {
        android.app.Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new android.app.NotificationChannel(CHANNEL_ID, "Positioning", android.app.NotificationManager.IMPORTANCE_LOW));
            builder = new android.app.Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new android.app.Notification.Builder(context);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(options != null ? options.getTitle() : "Positioning")
                .setContentText(options != null ? options.getMessage() : "Locating you in the building")
                .setOngoing(true);
    }

    public static android.app.Notification createNotification(android.content.Context context, es.zaltaren.sdk.location.ForegroundServiceNotificationOptions options) {
        return create(context, options).build();
    }

    /** Beacon UUID filters as altbeacon identifiers; unparsable ones are left out. */
    public static java.util.List<org.altbeacon.beacon.Identifier> toIdentifiers(java.util.List<String> filters) {
        java.util.List<org.altbeacon.beacon.Identifier> identifiers = new java.util.ArrayList<>();
        if (filters != null) {
            for (String filter : filters) {
                try {
                    identifiers.add(org.altbeacon.beacon.Identifier.parse(filter));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return identifiers;
    }

    public static es.zaltaren.sdk.v1.messages.Messages.SessionHeader buildSessionHeader(String deviceInfo, es.zaltaren.sdk.location.LocationRequest request, long sessionTimestamp, String buildingIdentifier, java.util.Date modelDate) {
        return es.zaltaren.sdk.v1.messages.Messages.SessionHeader.newBuilder()
                .setDeviceInfo(deviceInfo)
                .setRequest(request.toString())
                .setSessionTimestamp(sessionTimestamp)
                .setBuildingIdentifier(buildingIdentifier)
                .setModelTimestamp(modelDate == null ? 0 : modelDate.getTime())
                .build();
    }

    /** Metres from the building's center to an outdoor location. */
    public static float distance(Building building, android.location.Location location) {
        float[] result = new float[1];
        android.location.Location.distanceBetween(building.getCenter().getLatitude(), building.getCenter().getLongitude(),
                location.getLatitude(), location.getLongitude(), result);
        return result[0];
    }

    public static es.zaltaren.sdk.model.realtime.RealTimeData toRealTimeData(es.zaltaren.sdk.model.cartography.Building building, RealTimeResponse response) {
        return response.toRealTimeData(building);
    }
}
