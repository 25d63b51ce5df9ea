/*
 * Immutable pair of strings. LocationRequest carries an instance of it beside its ready-made
 * Notification.
 */
package es.zaltaren.sdk.location;

/**
 * Title and text of the notification shown while positioning or calibration runs in a
 * foreground service.
 */
public class ForegroundServiceNotificationOptions {
    private final String title;
    private final String message;

    public ForegroundServiceNotificationOptions(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() { return title; }
    public String getMessage() { return message; }
}
