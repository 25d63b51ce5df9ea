/*
 * Extends the public location manager with calls that start and stop live location sharing.
 */
package es.zaltaren.sdk.location

internal interface InternalLocationManager: LocationManager {

    fun startShareLiveLocation(shareLiveLocationOptions: ShareLiveLocationOptions?)

    fun stopShareLiveLocation()
}
