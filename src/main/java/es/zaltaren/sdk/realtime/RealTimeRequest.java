/*
 * Immutable holder of the single Building whose users' realtime locations a read covers, set once
 * in the constructor.
 */
package es.zaltaren.sdk.realtime;

import es.zaltaren.sdk.model.cartography.Building;

/**
 * Which building's users to read the realtime locations of.
 */
public class RealTimeRequest {
    private final Building building;

    public RealTimeRequest(Building building) {
        this.building = building;
    }

    public Building getBuilding() { return building; }
}
