package es.zaltaren.sdk;

import static es.zaltaren.sdk.DataSide.cached;
import static es.zaltaren.sdk.DataSide.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy;
import es.zaltaren.sdk.internal.BuildingInfo;
import es.zaltaren.sdk.internal.BuildingPrefetcher;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.dashboard.DashboardStandIn;


/** Offline prefetch of buildings. */
@RunWith(RobolectricTestRunner.class)
public class PrefetchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public final DataSide.Sdk sdk = new DataSide.Sdk("key-one");

    @Test
    public void prefetchStoresEverythingABuildingNeeds() {
        DataSide.Result<String> result = new DataSide.Result<>();
        // A single building that succeeds delivers the fixed success message rather than an error.
        new BuildingPrefetcher(Collections.singletonList("b1"), options(CacheStrategy.TIMED_CACHE, true)).start(result);
        assertEquals("Info downloaded correctly", result.value());
        // The building's files live under buildings/<id>/, and both floor images must be present.
        for (String path : new String[]{"building_info.json", "paths.json", "model", "images/f1.png", "images/f2.png"}) {
            assertTrue(path, cached("buildings/b1/" + path).isFile());
        }
        // POI categories are shared, so they sit at the top of the cache and not under the
        // building.
        assertTrue(cached("poi_categories.json").isFile());
    }

    /** With no POI categories there is no icon to fetch, and the prefetch still ends. */
    @Test
    public void prefetchEndsWithoutPoiCategories() throws Exception {
        sdk.dashboard.stop();
        sdk.dashboard = DashboardStandIn.start(DataSide.data(tmp, Map.of("poi_categories.json", s -> "{\"data\":[]}")));
        ZaltarenSdk.configuration().setDashboardURL(sdk.dashboard.url());
        ZaltarenSdk.configuration().setApiKey("key-one");
        DataSide.Result<String> result = new DataSide.Result<>();
        new BuildingPrefetcher(Collections.singletonList("b1"), options(CacheStrategy.TIMED_CACHE, true)).start(result);
        assertEquals("Info downloaded correctly", result.value());
    }

    /** A failing building does not stop the others; its error is reported at the end. */
    @Test
    public void failingBuildingDoesNotStopTheChain() {
        DataSide.Result<String> result = new DataSide.Result<>();
        // "nope" comes first, so the test shows that b1 is still prefetched after a failed
        // building and that the 404 is what gets reported at the end.
        new BuildingPrefetcher(Arrays.asList("nope", "b1"), options(CacheStrategy.TIMED_CACHE, false)).start(result);
        assertEquals(404, result.error().getCode());
        assertTrue(cached("buildings/b1/model").isFile());
    }

    /** 4011 (a model url that can't be built) outranks 404, before or after it. */
    @Test
    public void mostSevereErrorIsReported() throws Exception {
        DataSide.Result<BuildingInfo> info = new DataSide.Result<>();
        ZaltarenSdk.configuration().internalConfig.fetchBuildingInfo("b1", null, info);
        // The value is read before the file is touched, so the cached building_info.json exists
        // when it is rewritten below.
        info.value();
        File file = cached("buildings/b1/building_info.json");
        // Only the model_url value is replaced, with a url that cannot be parsed; every other
        // field in the cached info stays as downloaded.
        DataSide.write(file, DataSide.read(file).replaceAll("\"model_url\":\"[^\"]*\"", "\"model_url\":\"http://[bad\""));
        // Both orders are run so the result cannot depend on which error came last.
        for (String[] ids : new String[][]{{"b1", "nope"}, {"nope", "b1"}}) {
            DataSide.Result<String> result = new DataSide.Result<>();
            // CACHE_FIRST lets the prefetcher use the edited cached info for b1 instead of
            // downloading it again.
            new BuildingPrefetcher(Arrays.asList(ids), options(CacheStrategy.CACHE_FIRST, false)).start(result);
            assertEquals(4011, result.error().getCode());
        }
    }
}
