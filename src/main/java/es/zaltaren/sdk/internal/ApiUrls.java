/*
 * Holds the dashboard REST paths as DashboardUrlHolder constants. AuthSession builds its token
 * request from TOKEN, and CachedJsonRequest builds its address from such a holder and its url
 * arguments. The %s marks in a path are the slots those arguments fill.
 */
package es.zaltaren.sdk.internal;

/** The dashboard REST paths the SDK uses. */
public final class ApiUrls {
    /**
     * Inside ApiUrls, this nested class hides the internal DashboardUrlHolder of the same name, so
     * the constants below have the nested type. It adds nothing but a public constructor.
     */
    public static class DashboardUrlHolder extends es.zaltaren.sdk.internal.DashboardUrlHolder {
        public DashboardUrlHolder(String path) {
            super(path);
        }
    }

    /**
     * AuthSession.buildTokenRequest posts the credentials here to get a bearer token.
     */
    public static final DashboardUrlHolder TOKEN = new DashboardUrlHolder("/api/v1/auth/access_tokens");
    public static final DashboardUrlHolder LOGOUT = new DashboardUrlHolder("/api/v1/auth/logout");
    public static final DashboardUrlHolder BUILDINGS = new DashboardUrlHolder("/api/v1/buildings");
    public static final DashboardUrlHolder BUILDING_INFO = new DashboardUrlHolder("/api/v1/buildings/%s");
    public static final DashboardUrlHolder POIS = new DashboardUrlHolder("/api/v1/buildings/%s/pois");
    public static final DashboardUrlHolder GEOFENCES = new DashboardUrlHolder("/api/v1/buildings/%s/geofences");
    public static final DashboardUrlHolder PATHS = new DashboardUrlHolder("/api/v1/buildings/%s/paths");
    public static final DashboardUrlHolder RAIL_WIDTH = new DashboardUrlHolder("/api/v1/buildings/%s/rail_width");
    public static final DashboardUrlHolder MARKED_ELEMENTS = new DashboardUrlHolder("/api/v1/buildings/%s/marked_elements");
    public static final DashboardUrlHolder SIM_FILES = new DashboardUrlHolder("/api/v1/buildings/%s/sim_files");
    public static final DashboardUrlHolder SCANS_MAPPING = new DashboardUrlHolder("/api/v1/scans_mapping");
    public static final DashboardUrlHolder POI_CATEGORIES = new DashboardUrlHolder("/api/v1/poi_categories");
    public static final DashboardUrlHolder CONFIGURATIONS = new DashboardUrlHolder("/api/v1/configurations/%s");
    public static final DashboardUrlHolder ORGANIZATION_THEME = new DashboardUrlHolder("/api/v1/organizations/%s/theme");
    /**
     * The only path with two %s slots, so it needs two url arguments.
     */
    public static final DashboardUrlHolder CALIBRATION_SCANS = new DashboardUrlHolder("/api/v1/floors/%s/scans/%s");
    public static final DashboardUrlHolder REALTIME_LOCATIONS = new DashboardUrlHolder("/api/v1/realtime/locations");

    /**
     * The private constructor keeps ApiUrls from being instantiated outside this class.
     */
    private ApiUrls() {
    }
}
