/*
 * Position conversion is delegated to the building. Angles are converted here from
 * building.rotation alone.
 */
package es.zaltaren.sdk.location.util

import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.location.Angle
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate

/**
 * Converts between a building's floor-plan frame (metres, angles counter-clockwise from its x
 * axis) and the world (WGS84, bearings clockwise from north). The bearing of a cartesian angle is
 * toAngle(angle) + 90 degrees.
 */
class CoordinateConverter(private val building: Building) {

    fun toCoordinate(cartesian: CartesianCoordinate): Coordinate = building.toCoordinate(cartesian)

    fun toCartesian(coordinate: Coordinate): CartesianCoordinate = building.toCartesian(coordinate)

    /**
     * Adding the rotation and then negating turns a counter-clockwise building angle into a
     * clockwise one; for example, rotation 0 and cartesian angle π/2 give -π/2.
     */
    fun toAngle(cartesianAngle: Angle): Angle = Angle.fromRadians(-(cartesianAngle.radians() + building.rotation))

    /**
     * Inverse of toAngle shifted by a quarter turn; for example, with rotation 0 a bearing of 0
     * (north) gives π/2, the +y axis.
     */
    fun toCartesianAngle(bearing: Angle): Angle = Angle.fromRadians(Math.PI / 2 - bearing.radians() - building.rotation)
}
