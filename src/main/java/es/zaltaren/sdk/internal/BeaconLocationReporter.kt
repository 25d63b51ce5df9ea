package es.zaltaren.sdk.internal

import android.database.sqlite.SQLiteException

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.internal.debug.sensor.BeaconScan
import es.zaltaren.sdk.model.location.Location

/**
 * Stores one location event for the device and one for each monitored beacon seen recently. Each
 * event copies genericLocation with its own device id.
 */
open class BeaconLocationReporter(
    private val genericLocationSource: LocationSource,
    private val genericLocation: GenericLocation
) : Runnable {

    override fun run() {
        val location = genericLocationSource
        // Without an event database, no event is built at all.
        if (location.eventDatabase == null) {
            return
        }
        // Ids are gathered while holding the source's lock. Events are inserted outside it, from
        // the returned copy.
        val deviceIds = synchronized(location) {
            // One location event is created for the device itself
            // and for each monitored beacon found in the recent results.
            val baseLocation = ArrayList<Long>().apply { add(ZaltarenSdk.getDeviceID()) }
            for (id in location.monitoredBeaconIds) { // for each monitored beacon
                for (result in location.beaconResults) { // for each of the registered beacon results
                    // ... select only those that are recent enough according to the configuration
                    if (result.timestamp > System.currentTimeMillis() - location.configuration.interval) {
                        // For example, with an interval of 5000 ms and a current time of 100000,
                        // only results stamped after 95000 are scanned.
                        for (beacon in result.beacons) {
                            val beaconScan = BeaconScan.create(
                                result.timestamp,
                                beacon.id1.toString(),
                                beacon.id2.toInt(),
                                beacon.id3.toInt(),
                                beacon.rssi,
                                beacon.txPower,
                                beacon.beaconTypeCode.toString(),
                                beacon.distance,
                                if (beacon.extraDataFields.isEmpty()) -1
                                else beacon.extraDataFields[0].toInt()
                            )
                            // Each monitored id is added at most once. The break ends the search
                            // in this result, and the contains check stops later results from
                            // adding the id again.
                            if (beaconScan.getId() == id && !baseLocation.contains(beaconScan.getId())) {
                                baseLocation.add(id)
                                break
                            }
                        }
                    }
                }
            }
            ArrayList(baseLocation)
        }
        // Send the generated events.
        for (deviceId in deviceIds) {
            val newLocation =
                Location.Builder(genericLocation.location).deviceId(deviceId.toString())
                    .timestamp(genericLocation.location.time)
                    .build()
            // The building identifier and distance are kept only when a distance is present.
            // Otherwise the copy is built from the location alone.
            val genericLocationInfo = genericLocation.closestBuildingDistance?.let {
                GenericLocation(
                    newLocation, genericLocation.closestBuildingIdentifier, it
                )
            } ?: GenericLocation.fromLocation(newLocation)
            // With a building distance the event carries geofence info. Without one it carries
            // cartesian info, with bearing and coordinates passed through MathUtils.round; a
            // location without a bearing (an external one may have none) carries no bearing.
            val locationEvent: LocationEvent =
                genericLocationInfo.closestBuildingDistance?.let {
                    LocationEvent.create(
                        location.userEmail,
                        location.sessionId,
                        genericLocationInfo.location,
                        geofenceLocationInfo = GeofenceLocationInfo(
                            genericLocationInfo.closestBuildingIdentifier,
                            it
                        )
                    )
                } ?: LocationEvent.create(
                    location.userEmail,
                    location.sessionId,
                    genericLocationInfo.location,
                    cartesianLocationInfo = CartesianLocationInfo(
                        genericLocationInfo.location.cartesianBearing?.let { MathUtils.round(2, it.degrees()) },
                        MathUtils.round(15, genericLocationInfo.location.cartesianCoordinate.x),
                        MathUtils.round(15, genericLocationInfo.location.cartesianCoordinate.y),
                        genericLocationInfo.location.buildingIdentifier,
                        genericLocationInfo.location.floorIdentifier
                    )
                )
            // A failed insert drops only this event, and the loop goes on with the remaining ids.
            try {
                location.eventDatabase.insert(locationEvent)
            } catch (ex: IllegalStateException) {
                // Events that cannot be stored are dropped.
            } catch (ex: SQLiteException) {
                // Events that cannot be stored are dropped.
            }
        }
    }
}
