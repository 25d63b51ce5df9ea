/*
 * Acts as the SDK's static service locator. init builds the network client and one storage object
 * that serves as both config store and model cache. It then builds the map data API with a
 * four-thread and a two-thread dispatcher, the data manager, the router, the remote configuration
 * request and the public Configuration, and finally the location side. resetDependencies
 * invalidates the auth session and points the storage at the current user. The calibration
 * controller is created on first request.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.os.Looper;

import es.zaltaren.sdk.Configuration;
import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.location.LocationManager;

import java.util.concurrent.Executors;

import kotlinx.coroutines.Dispatchers;

/** Creates the SDK's objects once, on {@link es.zaltaren.sdk.ZaltarenSdk#init}, and connects them. */
public final class Dependencies {
    public static Context context;
    public static android.os.Handler mainHandler;
    public static NetworkClient networkClient;
    public static ConfigStorage configStorage;
    public static ConfigStorage modelCache;
    public static MapDataApi mapDataApi;
    public static DataManager dataManager;
    public static DataManager poiCategoryIcons;
    public static DirectionsRouter directionsRouter;
    public static ConfigurationsRequest remoteConfig;
    public static Configuration configuration;

    private Dependencies() {
    }

    /**
     * Synchronized together with the context check, so two threads cannot both build the graph.
     */
    public static synchronized void init(Context appContext) {
        if (context != null) {
            return;
        }
        // Set before anything else is built. A non-null context is the sign that init has run,
        // which is what resetDependencies and ConnectionInterceptor check.
        context = appContext;
        mainHandler = new android.os.Handler(Looper.getMainLooper());
        networkClient = new NetworkClient();
        ConfigStorageImpl storage = new ConfigStorageImpl(appContext);
        configStorage = storage;
        // One ConfigStorageImpl fills both fields, so the change of user in resetDependencies
        // applies to both.
        modelCache = storage;
        mapDataApi = new MapDataApi(appContext, networkClient, new HttpRequestExecutor(networkClient), storage,
                new RequestDispatcher(Executors.newFixedThreadPool(4)), new RequestDispatcher(Executors.newFixedThreadPool(2)));
        dataManager = new DataManager(mapDataApi);
        // The same DataManager instance under a second name.
        poiCategoryIcons = dataManager;
        directionsRouter = new DirectionsRouter(mapDataApi);
        remoteConfig = new ConfigurationsRequest(networkClient, ApiUrls.CONFIGURATIONS, new RequestConfig(), "remoteConfig", Dispatchers.getIO());
        configuration = new Configuration(mapDataApi, networkClient, storage);
        // Runs last because LocationTimer takes the mapDataApi built above.
        initLocationSide(appContext);
    }

    public static ConfigStorage remoteConfigCache() {
        return configStorage;
    }

    /**
     * A new dashboard: the token of the old one is dropped, the caches move to the new
     * dashboard's folder, and cached directions data is forgotten.
     */
    public static synchronized void resetDependencies(String dashboardUrl) {
        // Before init there is nothing to reset.
        if (context == null) {
            return;
        }
        AuthSession session = networkClient.credentials;
        session.invalidate();
        // A null email is passed to initForUser as an empty user name.
        String user = session.email == null ? "" : session.email;
        ((ConfigStorageImpl) configStorage).initForUser(user);
        // Drops the router's cached building and graph.
        directionsRouter.currentBuilding = null;
        directionsRouter.currentGraph = null;
    }

    // The location side: positioning, realtime uploads, calibration.
    public static LocationManager locationManager;
    public static LocationDatabase locationDatabase;
    /** The phone's BLE and Wi-Fi scans, shared by every listener. */
    public static SensorScanner sensorScanner;
    /** One realtime updater under the names its callers use. */
    public static RealtimeUpdater realtimeUpdater;
    public static RealtimeUpdates locationUpdates;
    public static RealtimeUpdates realtimeUpdates;
    public static RealtimeUpdates locationSharing;
    public static RealtimeSettings realtimeSettings;
    public static RealTimeService realTimeService;
    public static LocationsCacheConfig locationsCacheConfig;
    public static LastKnownLocation lastKnownLocation;
    public static MessageNotifier messageNotifier;
    public static SessionServices sessionServices;
    public static ServerDispatcher serverDispatcher;
    public static LocationTimer indoorLocationManager;
    public static PositionTimeout indoorOutdoorLocationManager;
    private static CalibrationController calibrationController;

    static void initLocationSide(Context context) {
        locationDatabase = new LocationDatabase(context);
        sensorScanner = new SensorScanner(context);
        // One controller, fed by an uploader over the database's events, fills the realtime
        // updater field and all three realtime update fields.
        LocationUpdatesControllerImpl controller = new LocationUpdatesControllerImpl(new LocationUploader(locationDatabase.getEvents()));
        realtimeUpdater = controller;
        locationUpdates = controller;
        realtimeUpdates = controller;
        locationSharing = controller;
        realtimeSettings = new RealtimeSettings(context);
        realTimeService = new RealTimeService();
        locationsCacheConfig = new LocationsCacheConfig();
        lastKnownLocation = new LastKnownLocation();
        messageNotifier = new MessageNotifier();
        sessionServices = new SessionServices();
        RecordingStorageImpl recordings = new RecordingStorageImpl(context);
        serverDispatcher = new ServerDispatcher(new SessionState(), new MessageRecorder(recordings.getDirectory()), recordings, new ResponseMapper());
        // Precondition: mapDataApi must already be set, as init does before calling this method.
        indoorLocationManager = new LocationTimer(mapDataApi, context);
        indoorOutdoorLocationManager = new PositionTimeout(context);
        locationManager = new InternalLocationManagerImpl(indoorLocationManager, indoorOutdoorLocationManager, controller,
                new ConnectivityRegistration(context), LocationValidators.Companion.defaults(), context);
    }

    /**
     * Created on the first call, using the context from init. Synchronized so that concurrent
     * callers share one instance.
     */
    public static synchronized CalibrationController getCalibrationController() {
        if (calibrationController == null) {
            calibrationController = new CalibrationController(context);
        }
        return calibrationController;
    }
}
