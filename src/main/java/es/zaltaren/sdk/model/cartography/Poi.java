/*
 * Holds a point of interest: identifier, name, category identifier, position and string custom
 * fields, all set once by the constructor.
 */
package es.zaltaren.sdk.model.cartography;

import java.util.Map;

public class Poi {
    public final String identifier;
    public final String name;
    public final String categoryIdentifier;
    public final Point position;
    public final Map<String, String> customFields;

    public Poi(String identifier, String name, String categoryIdentifier, Point position, Map<String, String> customFields) {
        this.identifier = identifier;
        this.name = name;
        this.categoryIdentifier = categoryIdentifier;
        this.position = position;
        this.customFields = customFields;
    }

    public String getIdentifier() { return identifier; }
    public String getName() { return name; }
    public String getCategoryIdentifier() { return categoryIdentifier; }
    public Point getPosition() { return position; }
    /**
     * Derived from the position on each call, so an outdoor position gives null and a null
     * position throws.
     */
    public String getBuildingIdentifier() { return position.getBuildingIdentifier(); }
    public Map<String, String> getCustomFields() { return customFields; }

    @Override
    public String toString() {
        // The position is rendered through Point.toString, so building, floor and both coordinates
        // appear.
        return "Poi{" + identifier + " '" + name + "' at " + position + "}";
    }
}
