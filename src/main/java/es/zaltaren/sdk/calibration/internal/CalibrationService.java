/*
 * Runs calibration start and stop commands on the IntentService worker thread, one intent at a
 * time. It works against a CalibrationController taken from Dependencies when the service is
 * constructed. The integer "command" extra selects the action: 1 starts calibration if the
 * controller is not already STARTED, and 2 resets and stops it. Any other value, including the one
 * used for a null intent, does nothing.
 */
package es.zaltaren.sdk.calibration.internal;

import android.app.IntentService;
import android.content.Intent;

import es.zaltaren.sdk.internal.CalibrationController;
import es.zaltaren.sdk.internal.Dependencies;
import es.zaltaren.sdk.internal.ForegroundServiceHolder;
import es.zaltaren.sdk.internal.NotificationFactory;
import es.zaltaren.sdk.location.ForegroundServiceNotificationOptions;

/**
 * <p>
 * Calibration service in API class. Extends from {@link IntentService}
 * </p>
 */
public class CalibrationService extends IntentService {

    public static final String serviceName = CalibrationService.class.getSimpleName();
    public CalibrationController calibrationController;

    public CalibrationService() {
        super(serviceName);
        calibrationController = Dependencies.getCalibrationController();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        int command = 0;
        if (intent != null) {
            // A missing extra defaults to 0, which falls through to the no-op branch.
            command = intent.getIntExtra("command", 0);
        }
        switch (command) {
            // start
            case 1:
                if (!isStarted()) {
                    // Reset precedes start so a new run begins from cleared controller state.
                    calibrationController.reset();
                    // Publishes a notification intent builder in the static
                    // ForegroundServiceHolder, created with no custom options, before the
                    // controller is started.
                    ForegroundServiceHolder.intentBuilder =
                            NotificationFactory.create(this, (ForegroundServiceNotificationOptions) null);

                    calibrationController.start();
                }
                break;
            // stop
            case 2:
                // An IllegalStateException from reset or stop is printed and swallowed, so a stop
                // request in the wrong state does not end the worker with an exception.
                try {
                    calibrationController.reset();
                    calibrationController.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case 0:
            default:
                break;
        }

    }

    /**
     * Returns if the calibration intent service is running or not.
     *
     * @return true if started, false if otherwise.
     */
    private boolean isStarted() {
        // Any state other than STARTED counts as not started, so a start command proceeds.
        return (calibrationController.state.equals(CalibrationController.CalibrationState.STARTED));
    }
}
