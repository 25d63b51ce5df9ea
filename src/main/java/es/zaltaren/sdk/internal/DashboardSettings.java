/*
 * Keeps the process-wide dashboard URL in one volatile field. DashboardUrlHolder reads it on every
 * build, so a new URL applies to later requests without recreating any holder.
 */
package es.zaltaren.sdk.internal;

/** The dashboard the SDK talks to; Configuration.setDashboardURL changes it. */
public final class DashboardSettings {
    public static final String DEFAULT_URL = "https://dashboard.example.com";

    public static class Settings {
        public volatile String dashBoardUrl = DEFAULT_URL;

        public String getDashBoardUrl() {
            return dashBoardUrl;
        }
    }

    public static final Settings current = new Settings();
    /** The dashboard root, for code that needs the base URL only. */
    public static final DashboardUrlHolder urlHolder = new DashboardUrlHolder("");

    private DashboardSettings() {
    }
}
