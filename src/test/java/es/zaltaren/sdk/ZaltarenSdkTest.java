/*
 * Checks that, under the DataSide.Sdk rule built with an API key, fetching the building list from
 * the SDK entry point returns exactly one building, "b1", with two floors.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;

import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.internal.Building;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZaltarenSdkTest {
    @Rule public final DataSide.Sdk sdk = new DataSide.Sdk("test-api-key");

    /** From the entry point, an API key gets a token and the buildings come back. */
    @Test
    public void fetchesBuildingsWithAnApiKey() {
        // DataSide.value is given a lambda that passes its Result handler to fetchBuildingList
        // with default network options. The assertions below test the list it returns.
        List<Building> buildings = DataSide.value((DataSide.Result<List<Building>> handler) ->
                ZaltarenSdk.configuration().internalConfig.fetchBuildingList(new NetworkOptionsImpl.Builder().build(), handler));

        assertEquals(1, buildings.size());
        Building building = buildings.get(0);
        assertEquals("b1", building.getIdentifier());
        assertEquals(2, building.getFloors().size());
    }
}
