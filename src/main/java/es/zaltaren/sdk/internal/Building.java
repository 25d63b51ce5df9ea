/*
 * Internal subclass of the public model Building. It adds only a public constructor, which passes
 * every argument, including the BuildingModel details, straight to the parent.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.List;
import java.util.Map;

/** The name the SDK's internal code uses for {@link es.zaltaren.sdk.model.cartography.Building}; the parser creates these. */
public class Building extends es.zaltaren.sdk.model.cartography.Building {
    public Building(String identifier, String name, Coordinate center, double width, double height, double rotation,
                    Map<String, String> customFields, List<Floor> floors, BuildingModel details) {
        super(identifier, name, center, width, height, rotation, customFields, floors, details);
    }
}
