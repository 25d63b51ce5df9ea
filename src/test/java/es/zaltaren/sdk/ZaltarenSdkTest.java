package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.Building2;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.dashboard.DashboardStandIn;

@RunWith(RobolectricTestRunner.class)
public class ZaltarenSdkTest {
    private DashboardStandIn dashboard;

    @After
    public void tearDown() {
        dashboard.stop();
    }

    /** Job 10/11: from the entry point, an API key gets a token and the buildings come back. */
    @Test
    public void fetchesBuildingsWithAnApiKey() throws Exception {
        dashboard = DashboardStandIn.start();
        es.zaltaren.sdk.internal.Dependencies.context = null; // a fresh SDK for this test's application
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        ZaltarenSdk.configuration().setDashboardURL(dashboard.url());
        ZaltarenSdk.configuration().setApiKey("test-api-key");

        AtomicReference<Object> result = new AtomicReference<>();
        ZaltarenSdk.configuration().internalConfig.fetchBuildingList(new NetworkOptionsImpl.Builder().build(),
                new Handler<List<Building2>>() {
                    @Override public void onSuccess(List<Building2> buildings) { result.set(buildings); }
                    @Override public void onFailure(Error error) { result.set(error); }
                });
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNotNull("no answer from the SDK", result.get());
        List<?> buildings = (List<?>) result.get();
        assertEquals(1, buildings.size());
        Building2 building = (Building2) buildings.get(0);
        assertEquals("b1", building.getIdentifier());
        assertEquals(2, building.getFloors().size());
    }
}
