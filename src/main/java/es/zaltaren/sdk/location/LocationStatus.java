/*
 * Lifecycle values STARTING, STARTED and STOPPED sit beside values that name a condition, such as
 * BLE being disabled by the user or manual time settings.
 */
package es.zaltaren.sdk.location;

/**
 * States and events of positioning reported to {@link LocationListener#onStatusChanged}.
 */
public enum LocationStatus {
    STARTING,
    STARTED,
    STOPPED,
    CALCULATING,
    PREPARING_POSITIONING_MODEL,
    USER_NOT_IN_BUILDING,
    BLE_SENSOR_DISABLED_BY_USER,
    AUTO_ENABLE_BLE_FORBIDDEN,
    TIME_SETTINGS_MANUAL,
    GEOFENCES_NOT_AVAILABLE
}
