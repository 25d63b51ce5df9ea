/*
 * Switches the positioning service back into movement mode once movement is detected while the
 * battery saver has it in another mode. If calibration had been left in its saving state, it shows
 * the calibration notification again, restarts one calibrator and re-registers the calibration
 * sensors. It then resumes positioning, restores the last known location on the server when a
 * previous location exists, restarts the server with the current request and refreshes the
 * foreground notification.
 */
package es.zaltaren.sdk.internal;

import android.app.Notification;
import android.hardware.SensorManager;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.internal.PositioningService;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.provider.common.ServerBase;

public class BatterySaverEnterRunnable implements Runnable {

    public final MovementDetector owner;

    public BatterySaverEnterRunnable(MovementDetector owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Nothing is done while the detector is inactive or the service is already in MOVEMENT
        // mode, so a repeated run cannot register sensors twice or restart the server again.
        boolean enabled = MovementDetector.isActive(owner);
        if (!enabled) {
            return;
        }
        BatterySaver batterySaver = ((BatterySaver.MovementListener) owner.listener).outer;
        PositioningService positioningService = (PositioningService) batterySaver.positioningService;
        if (positioningService.mode.equals(PositioningService.Mode.MOVEMENT)) {
            return;
        }
        IoScope.trackEvent("BatterySaver: onEnterRun", "time_measurement");

        // The mode is switched before any other work, so a run that starts during this one returns
        // early at the MOVEMENT check.
        positioningService.mode = PositioningService.Mode.MOVEMENT;

        // restart calibration if it was in saving state
        CalibrationController calibrationController = positioningService.calibrationController;
        if ((calibrationController.state.equals(CalibrationController.CalibrationState.SAVING))) {
            CalibrationNotification notificationBuilder = calibrationController.calibrationNotification;
            Notification notification = ForegroundServiceHolder.notification;
            // The notification is shown again with the BLE, gyroscope and barometer calibration
            // flags from PositioningConfig.
            notificationBuilder.show(notification, PositioningConfig.bleCalibration, PositioningConfig.gyroscopeCalibration, PositioningConfig.barometerCalibration);

            // Only one calibrator is restarted, and the useSecondaryCalibrator flag decides which.
            if (calibrationController.useSecondaryCalibrator) {
                calibrationController.secondaryCalibrator.start();
            } else {
                calibrationController.primaryCalibrator.start();
            }
            CalibrationSensors sensors = calibrationController.sensors;
            // Each sensor is registered only if the device has it. The sampling periods are in
            // microseconds: 100000 µs is about 10 Hz for the barometer, and 5000 µs is about 200
            // Hz for the accelerometer and gyroscope.
            if (sensors.barometer != null) {
                sensors.sensorManager.registerListener(sensors.listener, sensors.barometer, 100000);
            }
            if (sensors.accelerometer != null) {
                sensors.sensorManager.registerListener(sensors.listener, sensors.accelerometer, 5000);
            }

            if (sensors.magnetometer != null) {
                sensors.sensorManager.registerListener(sensors.listener, sensors.magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            }

            if (sensors.gyroscope != null) {
                sensors.sensorManager.registerListener(sensors.listener, sensors.gyroscope, 5000);
            }

            // The state is marked STARTED so that a later run does not enter this block again
            // until calibration returns to SAVING.
            calibrationController.state = CalibrationController.CalibrationState.STARTED;
        }

        // The check uses the dispatcher's last location, while the value restored below is the
        // service's own lastLocation. Positioning resumes on both branches, but only this one
        // announces the request's realtime interval and asks the server to restore a location.
        if (positioningService.serverDispatcher.lastLocation != null) {
            positioningService.resume();

            LocationRequest.RealtimeUpdateInterval realtimeUpdateInterval = positioningService.serverDispatcher.locationRequest.getRealtimeUpdateInterval();
            Dependencies.realtimeUpdates.onRealtimeUpdateIntervalChanged(realtimeUpdateInterval);

            ServerDispatcher serverDispatcher = positioningService.serverDispatcher;
            Location location = positioningService.lastLocation;
            ServerBase serverBase = serverDispatcher.server;
            if (location != null) {
                serverBase.restoreLocation = true;
                serverBase.lastLocation = location;
            }
        } else {
            positioningService.resume();
        }
        ServerDispatcher serverDispatcher = positioningService.serverDispatcher;
        // The server is restarted with the dispatcher's existing request in both cases.
        serverDispatcher.startServer(serverDispatcher.locationRequest, true);

        // The notification is rebuilt from the current status and ongoing flag so that it matches
        // the resumed state.
        positioningService.notifier.show(positioningService.notificationFactory.create(positioningService.status, false, positioningService.ongoing));
    }
}
