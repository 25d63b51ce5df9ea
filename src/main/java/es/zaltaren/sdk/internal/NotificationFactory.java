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
        ErrorInfo.Builder builder = new ErrorInfo.Builder();
        builder.domain = Error.Domain.LOCATION;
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

    public static es.zaltaren.sdk.model.realtime.RealTimeData toRealTimeData(es.zaltaren.sdk.model.cartography.Building building, RealTimeResponse response) {
        return response.toRealTimeData(building);
    }
}
