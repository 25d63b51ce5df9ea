/*
 * Polls positioning start-up once a second on an Android Handler. It stops when a location is
 * available and the controller is ready, or when the controller is stopped or halted.
 */
package es.zaltaren.sdk.internal;

import android.os.Handler;

public class PositioningStarter implements Runnable {
    public final Handler handler;
    public final PositioningController controller;

    public PositioningStarter(PositioningController controller, Handler handler) {
        this.controller = controller;
        this.handler = handler;
    }

    @Override // java.lang.Runnable
    public void run() {
        // STOPPED ends polling, because returning without postDelayed schedules no further run.
        if (this.controller.state == PositioningState.STOPPED) {
            return;
        }
        if (this.controller.conditionMonitor.isMet()) {
            PositioningController.onConditionMet(this.controller);
        }
        // A halted controller also ends polling without rescheduling.
        if (this.controller.halted) {
            return;
        }
        // Either an outdoor location or the provider's last location counts as available.
        if (this.controller.outdoorLocation != null || this.controller.locationProvider.lastLocation != null) {
            if (this.controller.state == PositioningState.INITIALIZING || this.controller.state == PositioningState.NO_OUTDOOR_LOCATION) {
                this.controller.logger.log("Initialization success");
                if (this.controller.ready) {
                    // Clears any pending posts of this runnable before switching to STARTED.
                    this.handler.removeCallbacks(this);
                    this.controller.setState(PositioningState.STARTED);
                    PositioningController.setStarted(this.controller, true);
                    return;
                }
                // Not ready yet, so polling continues each second while in one of these two
                // states.
                this.handler.postDelayed(this, 1000);
                return;
            }
            // Any other state with a location ends polling without a state change.
            return;
        }
        // No location yet: retry every second, reporting the failure after 30 attempts
        this.controller.retries++;
        // Only the 30th attempt reports: for example, retries 29 becomes 30 here. Rescheduling is
        // then left to scheduleRetry instead of postDelayed.
        if (this.controller.retries == 30) {
            this.controller.logger.log("Error initializing: unable to get an outdoor location after 30 retries");
            this.controller.setState(PositioningState.NO_OUTDOOR_LOCATION);
            PositioningController.scheduleRetry(this.controller, this.handler, this, 1000);
            return;
        }
        this.handler.postDelayed(this, 1000);
    }
}
