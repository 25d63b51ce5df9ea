/*
 * Looks up user-facing strings and one color by resource name at runtime. Each name is resolved in
 * the application's own package through getIdentifier. Each string getter passes the found ID
 * straight to getString, so a name missing from the resources gives ID 0, and getString then
 * throws Resources.NotFoundException. getLoadingColor returns the resource ID itself, not the
 * color value, and returns 0 when the name is absent, so callers must resolve the color
 * themselves.
 */
package com.torrelio.dvcanura.utils

import android.app.Application

object ResourceUtils {
    fun getErrorMessageSnrShort(application: Application): String {
        // getIdentifier resolves by name instead of through an R field, so a missing
        // ERR_MSG_SNR_SHORT still compiles and fails only when this method runs.
        return application.resources.getString(application.resources.getIdentifier("ERR_MSG_SNR_SHORT", "string", application.packageName))
    }

    fun getMessageAnalyzerFailed(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("ERR_MSG_ANALYZER_FAILED", "string", application.packageName))
    }

    fun getErrorServerConnection(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("ERR_SERVER_CONNECTION", "string", application.packageName))
    }

    fun getMeasurementFailed(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("ERR_MSG_MEASUREMENT_FAILED", "string", application.packageName))
    }

    fun getMeasurementPerfect(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("MEASURING_PERFECT", "string", application.packageName))
    }

    fun getMeasurementCountdown(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("MEASURING_COUNTDOWN", "string", application.packageName))
    }

    fun getMessageMeasurementCanceled(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("MEASUREMENT_CANCELED", "string", application.packageName))
    }

    /**
     * This and the following constraint getters differ only in the resource name; a new message
     * needs a new method written in the same form.
     */
    fun getErrorConstraintPosition(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("ERR_CONSTRAINT_POSITION", "string", application.packageName))
    }

    fun getErrorConstraintDistance(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("ERR_CONSTRAINT_DISTANCE", "string", application.packageName))
    }

    fun getErrorConstraintMovement(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("ERR_CONSTRAINT_MOVEMENT", "string", application.packageName))
    }

    fun getErrorConstraintFPS(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("ERR_CONSTRAINT_FPS", "string", application.packageName))
    }

    fun getErrorConstraintBrightness(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("ERR_CONSTRAINT_BRIGHTNESS", "string", application.packageName))
    }

    fun getErrorConstraintDarkness(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("ERR_CONSTRAINT_DARKNESS", "string", application.packageName))
    }

    fun getMeasurementWaitingResult(application: Application): String {
        return application.resources.getString(application.resources.getIdentifier("MEASUREMENT_WAITING_RESULT", "string", application.packageName))
    }

    fun getLoadingColor(application: Application): Int {
        // The type argument is "color", so a resource with this name but of another type is not
        // matched and 0 is returned.
        return application.resources.getIdentifier("LOADING_COLOR", "color", application.packageName)
    }
}
