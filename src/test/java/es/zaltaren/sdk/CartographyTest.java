/*
 * Exercises MapDataApi against the dashboard started by the DataSide.Sdk rule, which is configured
 * with key-one. It covers every cartography fetch, the SERVER_FIRST, CACHE_FIRST and TIMED_CACHE
 * strategies, the per-user cache, and the error codes for failures. The cache tests change the
 * JSON files returned by DataSide.cached, so that an answer taken from the cache can be told apart
 * from one taken from the dashboard.
 */
package es.zaltaren.sdk;

import static es.zaltaren.sdk.DataSide.api;
import static es.zaltaren.sdk.DataSide.cached;
import static es.zaltaren.sdk.DataSide.errorCode;
import static es.zaltaren.sdk.DataSide.options;
import static es.zaltaren.sdk.DataSide.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy;
import es.zaltaren.sdk.internal.BitmapParser;
import es.zaltaren.sdk.internal.Building;
import es.zaltaren.sdk.internal.BuildingInfo;
import es.zaltaren.sdk.internal.BuildingModel;
import es.zaltaren.sdk.internal.CacheItem;
import es.zaltaren.sdk.internal.InternalGeofence;
import es.zaltaren.sdk.internal.OrganizationIds;
import es.zaltaren.sdk.internal.TextValue;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.organization.OrganizationTheme;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Cartography through MapDataApi, its cache strategies and errors. */
@RunWith(RobolectricTestRunner.class)
public class CartographyTest {
    private static final NetworkOptions SERVER = options(CacheStrategy.SERVER_FIRST, false);
    private static final NetworkOptions CACHE = options(CacheStrategy.CACHE_FIRST, false);
    /**
     * The rule supplies an SDK signed in with key-one and a running dashboard; tests reach that
     * dashboard as sdk.dashboard, for example to stop it.
     */
    @Rule public final DataSide.Sdk sdk = new DataSide.Sdk("key-one");

    /** The first building's name, or the error code. */
    private Object building(CacheStrategy strategy) {
        DataSide.Result<List<Building>> result = new DataSide.Result<>();
        api().fetchBuildings(options(strategy, false), result);
        // await yields either the delivered list or an Error, so this helper returns a String name
        // or an int code, and tests compare against either type.
        Object value = result.await();
        return value instanceof List ? ((List<Building>) value).get(0).getName() : ((es.zaltaren.sdk.error.Error) value).getCode();
    }

    @Test
    public void cartographyComesFromTheDashboard() {
        assertEquals("Demo Hospital", building(CacheStrategy.SERVER_FIRST));
        BuildingInfo info = value((DataSide.Result<BuildingInfo> h) -> api().fetchBuildingInfo("b1", SERVER, h));
        assertEquals(2, info.getFloors().size());
        assertEquals(2, info.getIndoorPois().size());
        assertEquals("Lobby", info.getGeofences().get(0).getName());
        assertEquals(2, value((DataSide.Result<Collection<Poi>> h) -> api().fetchBuildingIndoorPois("b1", null, SERVER, h)).size());
        // The search text cafe narrows building b1's two indoor POIs down to p2 alone.
        Collection<Poi> found = value((DataSide.Result<Collection<Poi>> h) -> api().fetchBuildingIndoorPois("b1", "cafe", SERVER, h));
        assertEquals("[p2]", found.stream().map(Poi::getIdentifier).collect(java.util.stream.Collectors.toList()).toString());

        assertEquals(2, value((DataSide.Result<Collection<PoiCategory>> h) -> api().fetchPoiCategories(null, SERVER, h)).size());
        Collection<PoiCategory> some = value((DataSide.Result<Collection<PoiCategory>> h) ->
                api().fetchPoiCategories(Collections.singletonList("c2"), SERVER, h));
        PoiCategory food = some.iterator().next();
        assertEquals("food 1", food.getCode() + " " + some.size());
        assertNotNull(value((DataSide.Result<Bitmap> h) -> api().fetchPoiCategoryIcon(food, true, SERVER, h, new BitmapParser())));

        assertEquals("1", value((DataSide.Result<List<InternalGeofence>> h) -> api().fetchInternalGeofences("b1", SERVER, h))
                .get(0).getFloorIdentifier());
        assertEquals(true, value((DataSide.Result<TextValue> h) -> api().fetchPathGraph("b1", SERVER, h)).value.contains("\"links\""));
        // The image URL comes from the first floor of the info fetched above, so this call depends
        // on that fetch.
        assertNotNull(value((DataSide.Result<Bitmap> h) -> api().fetchBuildingImage("b1", info.getFloors().get(0).getMapUrl(), SERVER, h)));
        assertEquals("#1565C0", value((DataSide.Result<OrganizationTheme> h) ->
                api().fetchOrganizationTheme(h, new OrganizationIds("account", "org1"))).getPrimaryColor());
        assertEquals("/api/v1/buildings/b1/model", value((DataSide.Result<BuildingModel> h) -> api().fetchBuildingModelInfo("b1", SERVER, h)).modelUrl);
        assertEquals("positioning", value((DataSide.Result<List<? extends CacheItem>> h) -> api().fetchConfigurations(h)).get(0).getName());
    }

    /** An icon without Base64 is downloaded once and then served from the icon cache. */
    @Test
    public void categoryIconsWithoutBase64AreDownloadedAndCached() {
        // Both icon URLs are set and the Base64 fields are null, which forces a download; after
        // the dashboard is stopped, CACHE still returns a bitmap, which can only come from the
        // icon cache.
        PoiCategory category = new PoiCategory("c1", "services", "Services", new URL("/uploads/c1_selected.png"),
                new URL("/uploads/c1.png"), null, null);
        assertNotNull(value((DataSide.Result<Bitmap> h) -> api().fetchPoiCategoryIcon(category, false, SERVER, h, new BitmapParser())));
        sdk.dashboard.stop();
        assertNotNull(value((DataSide.Result<Bitmap> h) -> api().fetchPoiCategoryIcon(category, false, CACHE, h, new BitmapParser())));
    }

    @Test
    public void cacheStrategiesChooseBetweenCacheAndServer() throws Exception {
        building(CacheStrategy.SERVER_FIRST);
        File file = cached("buildings.json");
        // The cached file is renamed to Cached Hospital, so any answer with that name must have
        // come from the cache.
        String stale = DataSide.read(file).replace("Demo Hospital", "Cached Hospital");
        DataSide.write(file, stale);
        assertEquals("Cached Hospital", building(CacheStrategy.CACHE_FIRST));
        assertEquals("Cached Hospital", building(CacheStrategy.TIMED_CACHE));
        // SERVER_FIRST fetches from the dashboard and overwrites the edited file, which is why the
        // stale text is written again before each later step.
        assertEquals("Demo Hospital", building(CacheStrategy.SERVER_FIRST));

        DataSide.write(file, stale);
        // The file is two minutes old and the maximum age is one minute, so TIMED_CACHE treats it
        // as expired and goes to the dashboard.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2));
        ZaltarenSdk.configuration().setCacheMaxAge(1, TimeUnit.MINUTES);
        assertEquals("Demo Hospital", building(CacheStrategy.TIMED_CACHE));

        DataSide.write(file, stale);
        sdk.dashboard.stop();
        // With the dashboard stopped, SERVER_FIRST falls back to the cached file.
        assertEquals("Cached Hospital", building(CacheStrategy.SERVER_FIRST));
    }

    @Test
    public void cachesBelongToTheirUser() {
        building(CacheStrategy.SERVER_FIRST);
        sdk.dashboard.stop();
        ZaltarenSdk.configuration().setUserPass("ana@example.com", "secret");
        // Signing in as a user selects that user's cache, which is empty; with the dashboard down
        // the fetch fails with 3001.
        assertEquals(3001, building(CacheStrategy.CACHE_FIRST));
        ZaltarenSdk.configuration().setApiKey("key-one");
        // Setting key-one again selects the cache filled at the start, which still answers.
        assertEquals("Demo Hospital", building(CacheStrategy.CACHE_FIRST));
    }

    @Test
    public void failuresCarryTheirCodes() throws Exception {
        assertEquals(404, errorCode((DataSide.Result<BuildingInfo> h) -> api().fetchBuildingInfo("nope", SERVER, h)));
        building(CacheStrategy.SERVER_FIRST);
        // Content that cannot be parsed in the cache makes CACHE_FIRST fail with 4012.
        DataSide.write(cached("buildings.json"), "<html>");
        assertEquals(4012, building(CacheStrategy.CACHE_FIRST));

        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Without an active network, 3001 is reported even though the dashboard is running.
        assertEquals(3001, errorCode((DataSide.Result<TextValue> h) -> api().fetchPathGraph("b1", SERVER, h)));
        ZaltarenSdk.configuration().setDashboardURL("not a url");
        // A dashboard URL that cannot be parsed gives 4011.
        assertEquals(4011, building(CacheStrategy.SERVER_FIRST));
    }

    /** Building info without a model: the building's cached data is dropped and 8005 reported. */
    @Test
    public void missingModelClearsTheBuildingCache() throws Exception {
        value((DataSide.Result<BuildingInfo> h) -> api().fetchBuildingInfo("b1", SERVER, h));
        File file = cached("buildings/b1/building_info.json");
        // Renaming the model_url key makes the cached info read as having no model.
        DataSide.write(file, DataSide.read(file).replace("\"model_url\"", "\"no_model\""));
        assertEquals(8005, errorCode((DataSide.Result<BuildingModel> h) -> api().fetchBuildingModelInfo("b1", CACHE, h)));
        // Not only the file but the whole buildings/b1 folder is removed.
        assertFalse(file.getParentFile().exists());
    }
}
