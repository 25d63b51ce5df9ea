/*
 * Holds one floor's data: the owning building's identifier, its own identifier, name, integer
 * level, altitude, scale and map URL. All fields are public and final, set once by the
 * constructor.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.URL;

public class Floor {
    public final String buildingIdentifier;
    public final String identifier;
    public final String name;
    public final int level;
    public final double altitude;
    public final double scale;
    public final URL mapUrl;

    public Floor(String buildingIdentifier, String identifier, String name, int level, double altitude, double scale, URL mapUrl) {
        this.buildingIdentifier = buildingIdentifier;
        this.identifier = identifier;
        this.name = name;
        this.level = level;
        this.altitude = altitude;
        this.scale = scale;
        this.mapUrl = mapUrl;
    }

    public String getBuildingIdentifier() { return buildingIdentifier; }
    public String getIdentifier() { return identifier; }
    public String getName() { return name; }
    public int getLevel() { return level; }
    public double getAltitude() { return altitude; }
    public double getScale() { return scale; }
    public URL getMapUrl() { return mapUrl; }

    @Override
    public String toString() {
        // Shows only identifier and level, for example Floor{F1, level 2}; name, altitude, scale
        // and URL are left out.
        return "Floor{" + identifier + ", level " + level + "}";
    }
}
