/*
 * Decides whether Wi-Fi scans should run, based on the Android version, the system's scan throttle
 * setting and background location permission.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build

/**
 * Provides a way of checking if the system has duty cycles on the Wifi scan
 */
internal object WifiScanThrottle {

    private val throttleChecker = ThrottleChecker()

    @JvmStatic
    fun shouldScan(context: Context, hasBackgroundLocationPermission: Boolean): Boolean {
        // Worked cases: API 28 or lower gives ACTIVATED, so the result is true. API 29 gives
        // UNKNOWN, so the result is true only without background permission. API 30 or higher
        // returns true exactly when WifiManager reports throttling on.
        return (throttleChecker.isScanThrottleEnabled(context) == ThrottleStatus.ACTIVATED ||
            !throttleChecker.isAboveAndroidP() || (throttleChecker.isAboveAndroidP() &&
                !hasBackgroundLocationPermission)) && throttleChecker.isSupported() &&
            throttleChecker.isScanThrottleEnabled(context) != ThrottleStatus.DEACTIVATED
    }

    class ThrottleChecker {

        fun isAboveAndroidP(): Boolean {
            // The comparison is strictly greater, so API 28 itself counts as not above P.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.P
        }

        fun isSupported(): Boolean = true

        /**
         * isSupported is always true, so the first branch never applies, and API 29 falls through
         * to UNKNOWN.
         */
        fun isScanThrottleEnabled(context: Context): ThrottleStatus {
            return when {
                !isSupported() -> ThrottleStatus.DEACTIVATED
                isSupported() && !isAboveAndroidP() -> ThrottleStatus.ACTIVATED
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    when {
                        wifiManager.isScanThrottleEnabled -> ThrottleStatus.ACTIVATED
                        else -> ThrottleStatus.DEACTIVATED
                    }
                }
                else -> ThrottleStatus.UNKNOWN
            }
        }
    }

    enum class ThrottleStatus {
        ACTIVATED, DEACTIVATED, UNKNOWN,
    }
}
