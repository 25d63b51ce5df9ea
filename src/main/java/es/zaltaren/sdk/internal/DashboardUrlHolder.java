/*
 * Builds dashboard request URLs by formatting a path template and prefixing the current dashboard
 * URL. The base is read again on every call, and one trailing slash is removed from it.
 */
package es.zaltaren.sdk.internal;

/** A dashboard path template ("%s" for each argument) resolved against the current dashboard URL. */
public class DashboardUrlHolder {
    public final String path;

    public DashboardUrlHolder(String path) {
        this.path = path;
    }

    public String dashboardUrl() {
        String url = DashboardSettings.current.getDashBoardUrl();
        // Only one trailing slash is cut, so a base ending in "/" joined with the path "/maps/%s"
        // and the argument "7" gives the base, then "/maps/7", with a single slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String build(String... args) {
        return dashboardUrl() + String.format(path, (Object[]) args);
    }

    public String buildUrl(String[] args) {
        // Null arguments become an empty array, so a template without "%s" still formats.
        return build(args == null ? new String[0] : args);
    }

    /** An absolute URL is kept; a path is put under the dashboard URL. */
    public static String fromPath(String path, String[] args) {
        String formatted = String.format(path, (Object[]) args);
        if (formatted.startsWith("http://") || formatted.startsWith("https://")) {
            return formatted;
        }
        return DashboardSettings.urlHolder.dashboardUrl() + (formatted.startsWith("/") ? "" : "/") + formatted;
    }
}
