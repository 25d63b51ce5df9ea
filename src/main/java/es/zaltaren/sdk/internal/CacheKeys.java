/*
 * Static hashes of the current dashboard and user, shared across the SDK. They start empty, and
 * any code can reassign them.
 */
package es.zaltaren.sdk.internal;

/** Keys of the current dashboard and user, which name the cache folders. */
public final class CacheKeys {
    public static final String DEFAULT_KEY = "default";
    public static String dashboardHash = "";
    public static String userHash = "";
    public static String dashboardUserHash = "";

    private CacheKeys() {
    }
}
