/*
 * Fetches building, map, POI, geofence, path, scan, configuration and theme data from dashboard
 * endpoints, and sends a few updates and uploads. Most reads build a CachedJsonRequest from a URL
 * holder, a cache path, the shared data cache, an optional cache filter and a parser, then hand it
 * to primaryRequester with network options, URL arguments and the handler. File and image
 * downloads use FileDownloadRequest, mostly on imageRequester. Writes call apiClient directly with
 * a response callback. Many methods wrap the caller's handler in CallbackWrapper, and some pass it
 * through unchanged.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.calibration.CalibrationScans;
import es.zaltaren.sdk.model.calibration.ScansType;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.Dispatchers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDataApi {
    public final HttpRequestExecutor httpExecutor;
    /**
     * Holds the application context and is passed to every requester call and to the logout send.
     */
    public Context context;
    public NetworkClient apiClient;
    /**
     * Cast to ConfigStorageImpl in every cache-using method; any other ConfigStorage
     * implementation makes those casts throw ClassCastException.
     */
    public ConfigStorage cacheProvider;
    /**
     * Runs the JSON data requests, the configuration request and model downloads.
     */
    public RequestDispatcher primaryRequester;
    /**
     * Runs building images, POI category icons and floor map prefetching.
     */
    public RequestDispatcher imageRequester;

    /**
     * Keeps context.getApplicationContext() rather than the given context, so a shorter-lived
     * context passed in is not retained.
     */
    public MapDataApi(Context context, NetworkClient networkClient, HttpRequestExecutor httpRequestExecutor, ConfigStorage configStorage, RequestDispatcher dataDispatcher, RequestDispatcher imageDispatcher) {
        this.context = context.getApplicationContext();
        this.apiClient = networkClient;
        this.httpExecutor = httpRequestExecutor;
        this.cacheProvider = configStorage;
        this.primaryRequester = dataDispatcher;
        this.imageRequester = imageDispatcher;
    }

    /**
     * Wraps handler in a CallbackWrapper bound to this API and delegates to fetchBuildings, which
     * passes its handler to the requester unchanged.
     */
    public void fetchBuildingList(NetworkOptions networkOptions, Handler<? super List<Building>> handler) {
        fetchBuildings(networkOptions, new CallbackWrapper(this, handler));
    }

    public void fetchBuildings(NetworkOptions networkOptions, Handler<? super List<Building>> handler) {
        // Records the calling thread's name as a thread_info event; the other fetches with the
        // same line do the same.
        IoScope.trackEvent("Thread fetchBuildings: " + Thread.currentThread().getName(), "thread_info");
        NetworkClient networkClient = this.apiClient;
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.BUILDINGS;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        // prepare() is called before dataCache is read, and the other data-cache fetches below
        // keep the same order.
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        BuildingJson.BuildingParser buildingParser = new BuildingJson.BuildingParser();
        ListParser listParser = new ListParser<>(buildingParser);
        // Buildings are cached as "buildings.json" and parsed as a list of Building; no cache
        // filter is applied.
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, "buildings.json", dataCache, null, requestConfig, listParser, "fetchBuildings");
        // URL arguments are null, and the caller's network options choose between cache and
        // server.
        this.primaryRequester.execute(networkOptions, handler, request, null, this.context);
    }

    /**
     * Sends LOGOUT directly with default network options and empty query parameters, with no cache
     * path, cache or parser, and LogoutCallback receives the wrapped handler. It returns true as
     * soon as the request is sent, whatever the later outcome.
     */
    public boolean logout(Handler<Object> handler) {
        synchronized (this) {
            CallbackWrapper callback = new CallbackWrapper(this, handler);
            synchronized (this) {
                new CachedJsonRequest<>(this.apiClient, ApiUrls.LOGOUT, null, null, null, new RequestConfig(), null, "logout")
                        .send(this.context, null, new QueryParams(), NetworkOptionsProvider.defaultNetworkOptions(), new LogoutCallback(this, callback));
            }
        }
        return true;
    }

    public void fetchModelAps(NetworkOptions networkOptions, Handler<? super List<AccessPointMapping>> handler) {
        IoScope.trackEvent("Thread fetchModelAps: " + Thread.currentThread().getName(), "thread_info");
        // The format gives the cache path "scan_map/scans_mapping.json", which one shared mapping
        // file uses for all buildings.
        String path = String.format("%s/%s", "scan_map", "scans_mapping.json");
        NetworkClient networkClient = this.apiClient;
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.SCANS_MAPPING;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        ScansMappingParser parser = ScansMappingParser.INSTANCE;
        // Uses the singleton ScansMappingParser, no filter and no URL arguments; handler passes
        // through unwrapped.
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, path, dataCache, null, requestConfig, parser, "fetchModelAps");
        this.primaryRequester.execute(networkOptions, handler, request, null, this.context);
    }

    /**
     * Same wrapping pattern as fetchBuildingList, applied to fetchBuildingInfo.
     */
    public void fetchBuildingDetails(String buildingId, NetworkOptions networkOptions, Handler<? super BuildingInfo> handler) {
        fetchBuildingInfo(buildingId, networkOptions, new CallbackWrapper(this, handler));
    }

    public void fetchBuildingInfo(String buildingId, NetworkOptions networkOptions, Handler<? super BuildingInfo> handler) {
        // The cache path is per building; fetchBuildingModelInfo reads the same path and
        // BUILDING_INFO URL with a different parser.
        String path = NotificationFactory.buildingPath(buildingId, "building_info.json");
        IoScope.trackEvent("Thread fetchBuildingInfo: " + Thread.currentThread().getName(), "thread_info");
        NetworkClient networkClient = this.apiClient;
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.BUILDING_INFO;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        BuildingInfoJson.BuildingInfoParser parser = new BuildingInfoJson.BuildingInfoParser();
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, path, dataCache, null, requestConfig, parser, "fetchBuildingInfo");
        QueryParams queryParams = new QueryParams();
        queryParams.put("view", "compact");
        // buildingId is the single URL argument, and the compact view is requested through the
        // query parameters.
        this.primaryRequester.executeWithQuery(networkOptions, handler, request, new String[]{buildingId}, queryParams, this.context);
    }

    public void fetchBuildingIndoorPois(String buildingId, String query, NetworkOptions networkOptions, Handler<? super Collection<Poi>> handler) {
        // The cache path is per building, while the filter decides which cached POIs match.
        String path = NotificationFactory.buildingPath(buildingId, "data/points_of_interest.json");
        String key = CacheKeys.DEFAULT_KEY;
        // A null query selects the building filter; otherwise the filter is built from query.
        PoiFilter filter = query == null ? new BuildingPoisFilter(key, buildingId) : new PoiQueryFilter(key, query);
        NetworkClient networkClient = this.apiClient;
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.POIS;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        PoiParser poiParser = new PoiParser();
        ListParser listParser = new ListParser<>(poiParser);
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, path, dataCache, filter, requestConfig, listParser, "fetchBuildingIndoorPois");
        QueryParams queryParams = new QueryParams();
        queryParams.put("view", "compact");
        // Unlike fetchBuildingInfo, this method wraps handler itself before passing it to the
        // requester.
        this.primaryRequester.executeWithQuery(networkOptions, new CallbackWrapper(this, handler), request, new String[]{buildingId}, queryParams, this.context);
    }

    public void fetchInternalGeofences(String buildingId, NetworkOptions networkOptions, Handler<? super List<InternalGeofence>> handler) {
        // Cached per building under geofences.json, so each building's geofences have their own
        // cache file.
        String path = NotificationFactory.buildingPath(buildingId, "geofences.json");
        NetworkClient networkClient = this.apiClient;
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.GEOFENCES;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        GeofenceParser parser = new GeofenceParser();
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, path, dataCache, null, requestConfig, parser, "fetchInternalGeofences");
        // The handler is wrapped, and buildingId is the single URL argument.
        this.primaryRequester.execute(networkOptions, new CallbackWrapper(this, handler), request, new String[]{buildingId}, this.context);
    }

    public void fetchBuildingSelectorGeofences(String[] buildingIds, NetworkOptions networkOptions, Handler<? super List<InternalGeofence>> handler) {
        String path = String.format("%s/%s", "building_selector_geofences", "building_selector_geofences.json");
        NetworkClient networkClient = this.apiClient;
        // Uses the same GEOFENCES URL as fetchInternalGeofences, with buildingIds as URL arguments, but
        // one shared cache path instead of a per-building one.
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.GEOFENCES;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        GeofenceParser parser = new GeofenceParser();
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, path, dataCache, null, requestConfig, parser, "fetchBuildingSelectorGeofences");
        // handler is passed unwrapped, unlike in fetchInternalGeofences, and buildingIds goes to
        // the requester as given.
        this.primaryRequester.execute(networkOptions, handler, request, buildingIds, this.context);
    }

    public void fetchBuildingImage(String buildingId, URL url, NetworkOptions networkOptions, Handler<? super Bitmap> handler) {
        // The image cache is chosen per building, and the file is named by the URL's last path
        // term and decoded with BitmapParser.
        FileCache imageCache = ((ConfigStorageImpl) this.cacheProvider).getImageCache(buildingId);
        FileDownloadRequest request = new FileDownloadRequest<>(this.apiClient, url.asStringURL(), url.getLastTerm(), imageCache, new BitmapParser(), "fetchBuildingImage");
        this.imageRequester.execute(networkOptions, handler, request, null, this.context);
    }

    /**
     * Takes a TextValue handler and passes it on unwrapped; DirectionsBuildingHandler wraps its
     * PathGraphHandler before calling.
     */
    public void fetchPathGraph(String buildingId, NetworkOptions networkOptions, Handler<TextValue> handler) {
        String path = NotificationFactory.buildingPath(buildingId, "paths.json");
        IoScope.trackEvent("Thread fetchPathGraph: " + Thread.currentThread().getName(), "thread_info");
        NetworkClient networkClient = this.apiClient;
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.PATHS;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        PathGraphParser parser = new PathGraphParser();
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, path, dataCache, null, requestConfig, parser, "fetchPathGraph");
        this.primaryRequester.execute(networkOptions, handler, request, new String[]{buildingId}, this.context);
    }

    public void fetchRailWidth(String buildingId, Handler<Float> handler) {
        String path = NotificationFactory.buildingPath(buildingId, "rail_width.json");
        NetworkClient networkClient = this.apiClient;
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.RAIL_WIDTH;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        RailWidthParser parser = new RailWidthParser();
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, path, dataCache, null, requestConfig, parser, "fetchRailWidth");
        // No options parameter exists: every call builds a fresh SERVER_FIRST options object, and
        // the handler is wrapped.
        this.primaryRequester.execute(new NetworkOptionsImpl.Builder().setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build(), new CallbackWrapper(this, handler), request, new String[]{buildingId}, this.context);
    }

    public final void fetchScans(ApiUrls.DashboardUrlHolder dashboardUrlHolder, Floor floor, ScansType type, Handler<List<CalibrationScans>> handler) {
        // Ordinals 0, 1 and 2 all map to gt_scans.json, so those three types share one cache file
        // per floor; any later ordinal gets no file name.
        int ordinal = type.ordinal();
        String fileName;
        if (ordinal != 0 && ordinal != 1 && ordinal != 2) {
            fileName = null;
        } else {
            fileName = "gt_scans.json";
        }
        // Unsupported scan types are ignored
        if (fileName == null) {
            // Returns without calling handler, so a caller waiting on it receives no result.
            return;
        }
        // The cache path is per building and floor, taken from the floor's own identifiers.
        String path = NotificationFactory.floorPath(floor.getBuildingIdentifier(), floor.getIdentifier(), fileName);
        NetworkClient networkClient = this.apiClient;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        CalibrationScansParser parser = new CalibrationScansParser();
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, path, dataCache, null, requestConfig, parser, "fetchScans");
        // Forces SERVER_FIRST like fetchRailWidth; the URL receives the floor identifier followed
        // by the scan type's enum name.
        this.primaryRequester.execute(new NetworkOptionsImpl.Builder().setCacheStrategy(NetworkOptions.CacheStrategy.SERVER_FIRST).build(), new CallbackWrapper(this, handler), request, new String[]{floor.getIdentifier(), type.name()}, this.context);
    }

    public void updateRailWidth(String buildingId, float railWidth, Handler<Object> handler) {
        try {
            // Body example: railWidth = 1.5 gives {"rail_width":1.5}.
            final String body = new JSONObject().put("rail_width", Float.valueOf(railWidth)).toString();
            NetworkClient networkClient = this.apiClient;
            // PutRequest supplies only the URL holder here. The body is sent through
            // networkClient.sendBody, and PutResponseCallback receives the request, the wrapped
            // handler and the body.
            PutRequest putRequest = new PutRequest<>(networkClient, ApiUrls.RAIL_WIDTH, null);
            CallbackWrapper callback = new CallbackWrapper(this, handler);
            // String.valueOf turns a null buildingId into the text "null" in the URL.
            networkClient.sendBody("PUT", putRequest.urlHolder.buildUrl(new String[]{String.valueOf(buildingId)}), body, new PutResponseCallback(putRequest, callback, body));
        } catch (JSONException e) {
            // JSONObject.put rejects NaN and infinite numbers with JSONException; that error goes
            // to the raw handler, not the wrapper.
            ErrorInfo error = ApiErrors.parseError(e);
            handler.onFailure(error);
        }
    }

    public void uploadSimFile(String buildingId, File file, Handler<? super byte[]> handler) {
        NetworkClient networkClient = this.apiClient;
        // Only the URL holder of uploadRequest is used, to build the SIM_FILES address from
        // buildingId.
        MultipartUploadRequest uploadRequest = new MultipartUploadRequest<>(networkClient, ApiUrls.SIM_FILES, null);
        List files = Collections.singletonList(file);
        CallbackWrapper callback = new CallbackWrapper(this, handler);
        String url = uploadRequest.urlHolder.buildUrl(new String[]{buildingId});
        UploadResponseCallback responseCallback = new UploadResponseCallback(uploadRequest, callback);
        // Posts file as the single multipart part sim_file[attachment] with no other form fields,
        // and UploadResponseCallback receives the wrapped handler.
        networkClient.uploadFiles(url, Collections.emptyMap(), "sim_file[attachment]", files, responseCallback);
    }

    public void fetchBuildingModelInfo(final String buildingId, NetworkOptions networkOptions, final Handler<? super BuildingModel> handler) {
        IoScope.trackEvent("Thread fetchBuildingModelInfo: " + Thread.currentThread().getName(), "thread_info");
        // Shares the cache path and BUILDING_INFO URL with fetchBuildingInfo, but parses with the
        // singleton BuildingModelParser and sends no view query.
        final String path = NotificationFactory.buildingPath(buildingId, "building_info.json");
        NetworkClient networkClient = this.apiClient;
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.BUILDING_INFO;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        BuildingModelParser parser = BuildingModelParser.INSTANCE;
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, path, dataCache, null, requestConfig, parser, "fetchBuildingModelInfo");
        // Inner handler that turns a null model into a failure; errors pass through unchanged.
        Handler<BuildingModel> modelHandler = new Handler<BuildingModel>() {
            @Override // es.zaltaren.sdk.utils.Handler
            public void onSuccess(BuildingModel buildingModel) {
                if (buildingModel != null) {
                    handler.onSuccess(buildingModel);
                    return;
                }
                // A missing model invalidates the cached building data
                ((ConfigStorageImpl) Dependencies.configStorage).clearBuildingCache(buildingId);
                IoScope.trackEvent("8005 - Failed to download modelInfo", "time_measurement");
                handler.onFailure(NotificationFactory.buildingModelError());
            }

            @Override // es.zaltaren.sdk.utils.Handler
            public void onFailure(Error error) {
                handler.onFailure(error);
            }
        };
        // modelHandler, not the caller's handler, is given to the requester, so the null check
        // always runs first.
        this.primaryRequester.execute(networkOptions, modelHandler, request, new String[]{buildingId}, this.context);
    }

    public void fetchPoiCategories(Collection<String> collection, NetworkOptions networkOptions, Handler<? super Collection<PoiCategory>> handler) {
        String key = CacheKeys.DEFAULT_KEY;
        // A null collection selects every category; otherwise a CategoryIdsFilter is built from
        // the given ids.
        CacheFilter filter = collection == null ? new AllCategoriesFilter(key) : new CategoryIdsFilter(key, collection);
        NetworkClient networkClient = this.apiClient;
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.POI_CATEGORIES;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        PoiCategoryParser parser = new PoiCategoryParser();
        // Every category request shares the one cache file poi_categories.json, whatever the
        // filter.
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, "poi_categories.json", dataCache, filter, requestConfig, parser, "fetchPoiCategories");
        QueryParams queryParams = new QueryParams();
        queryParams.put("base64_enabled", "true");
        // handler is passed unwrapped, and no URL arguments are given.
        this.primaryRequester.executeWithQuery(networkOptions, handler, request, null, queryParams, this.context);
    }

    public void fetchConfigurations(Handler<? super List<? extends CacheItem>> handler) {
        // ConfigurationsRequest receives the IO dispatcher and has no cache path or parser
        // argument.
        ConfigurationsRequest configurationsRequest = new ConfigurationsRequest(this.apiClient, ApiUrls.CONFIGURATIONS, new RequestConfig(), "fetchConfigurations", Dispatchers.getIO());
        // Always runs with default network options and a wrapped handler.
        this.primaryRequester.execute(NetworkOptionsProvider.defaultNetworkOptions(), new CallbackWrapper(this, handler), configurationsRequest, null, this.context);
    }

    public final <T> void fetchPoiCategoryIcon(PoiCategory poiCategory, boolean selected, NetworkOptions networkOptions, Handler<? super T> handler, StreamReaderStrategy<T> strategy) {
        // Icons embedded as base64 are decoded directly instead of being downloaded
        if (poiCategory.getSelectedIconBase64() != null && poiCategory.getUnselectedIconBase64() != null
                && !(selected ? poiCategory.getSelectedIconBase64() : poiCategory.getUnselectedIconBase64()).isEmpty()) {
            // Flag 0 is Base64.DEFAULT. decodeByteArray returns null for bytes it cannot decode,
            // and that null reaches onSuccess.
            byte[] bytes = Base64.decode(selected ? poiCategory.getSelectedIconBase64() : poiCategory.getUnselectedIconBase64(), 0);
            // strategy is not used on this path; the Bitmap is cast to T unchecked, so T must
            // accept a Bitmap.
            handler.onSuccess((T) BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return;
        }
        URL selectedIconUrl;
        String state;
        String requestName;
        if (selected) {
            selectedIconUrl = poiCategory.getSelectedIconUrl();
            state = "state-selected";
            requestName = "fetchPoiCategorySelectedIcon";
        } else {
            selectedIconUrl = poiCategory.getUnselectedIconUrl();
            state = "state-normal";
            requestName = "fetchPoiCategoryUnselectedIcon";
        }
        // Example: identifier 12, selected, last URL term icon.png gives
        // poi_category/state-selected/12_icon.png.
        String fileName = String.format("%s/%s/%s_%s", "poi_category", state, poiCategory.getIdentifier(),
                selectedIconUrl.getLastTerm());
        NetworkClient networkClient = this.apiClient;
        String url = selectedIconUrl.asStringURL();
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        // The icon directory is created on demand before the download writes into it.
        if (!configStorage.iconCache.getDirectory().exists()) {
            DirectoryUtils.create(configStorage.iconCache.getDirectory());
        }
        FileCache iconCache = configStorage.iconCache;
        FileDownloadRequest request = new FileDownloadRequest<>(networkClient, url, fileName, iconCache, strategy, requestName);
        // Runs on imageRequester with the caller's strategy as parser, and handler is passed
        // unwrapped.
        this.imageRequester.execute(networkOptions, handler, request, null, this.context);
    }

    public final void fetchOrganizationTheme(Handler<OrganizationTheme> handler, OrganizationIds organizationIds) {
        String accountId = organizationIds.accountId;
        String path = NotificationFactory.organizationThemePath();
        NetworkClient networkClient = this.apiClient;
        ApiUrls.DashboardUrlHolder dashboardUrlHolder = ApiUrls.ORGANIZATION_THEME;
        ConfigStorageImpl configStorage = (ConfigStorageImpl) this.cacheProvider;
        configStorage.prepare();
        DataCache dataCache = configStorage.dataCache;
        RequestConfig requestConfig = new RequestConfig();
        OrganizationThemeParser parser = new OrganizationThemeParser();
        CachedJsonRequest request = new CachedJsonRequest<>(networkClient, dashboardUrlHolder, path, dataCache, null, requestConfig, parser, "fetchOrganizationTheme");
        // organizationId is the only URL argument; the theme is cached at one fixed path and
        // fetched with default network options.
        this.primaryRequester.execute(NetworkOptionsProvider.defaultNetworkOptions(), new CallbackWrapper(this, handler), request, new String[]{organizationIds.organizationId}, this.context);
    }

    public void downloadModel(String modelUrl, NetworkOptions networkOptions, Handler<? super byte[]> handler) {
        // modelUrl becomes a URL holder with no arguments, and the file name and cache are null,
        // so the bytes are parsed by ByteArrayParser.
        FileDownloadRequest request = new FileDownloadRequest<>(this.apiClient, ApiUrls.DashboardUrlHolder.fromPath(modelUrl, new String[0]), null, null, new ByteArrayParser(), "downloadModel");
        this.primaryRequester.execute(networkOptions, handler, request, null, this.context);
    }

    public void downloadFloorImagesToCache(List<Floor> list, NetworkOptions networkOptions) {
        // An empty list returns before list.get(0) is read.
        if (list.isEmpty()) {
            return;
        }
        // The first floor's building id picks one image cache for every floor, so the list must
        // hold floors of a single building.
        String buildingIdentifier = list.get(0).getBuildingIdentifier();
        FileCache imageCache = ((ConfigStorageImpl) this.cacheProvider).getImageCache(buildingIdentifier);
        for (Floor floor : list) {
            URL mapUrl = floor.getMapUrl();
            FileDownloadRequest request = new FileDownloadRequest<>(this.apiClient, mapUrl.asStringURL(), mapUrl.getLastTerm(), imageCache, new ByteArrayParser(), "downloadFloorImagesToCache");
            // EMPTY_HANDLER drops each result; one request is queued per floor and the caller gets
            // no completion signal.
            this.imageRequester.execute(networkOptions, Handler.EMPTY_HANDLER, request, null, this.context);
        }
    }

    public void updateMarkedVersion(String buildingId, long version, List<String> list, Handler<Object> handler) {
        try {
            // Example: buildingId b1, version 7 and list [a, c] give a body with building_id "b1",
            // version 7 and marked ["a","c"].
            JSONObject json = new JSONObject();
            json.put("building_id", buildingId);
            json.put("version", version);
            JSONArray marked = new JSONArray();
            for (String markedId : list) {
                marked.put(markedId);
            }
            json.put("marked", marked);
            final String body = json.toString();
            PatchRequest patchRequest = new PatchRequest<>(this.apiClient, ApiUrls.MARKED_ELEMENTS, null);
            CallbackWrapper callback = new CallbackWrapper(this, handler);
            String url = patchRequest.urlHolder.buildUrl(new String[]{buildingId});
            // Sent with PATCH to MARKED_ELEMENTS filled with buildingId, through the
            // PatchRequest's client; PatchResponseCallback receives the wrapped handler.
            patchRequest.client.sendBody("PATCH", url, body, new PatchResponseCallback(patchRequest, callback));
        } catch (JSONException e) {
            // A JSONException while building the body reaches the raw handler, not the wrapper.
            handler.onFailure(ApiErrors.parseError(e));
        }
    }
}
