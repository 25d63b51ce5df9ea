package es.zaltaren.sdk.internal

import android.content.Context

import java.io.File
import java.io.InputStream

// Responsible for initializing the cache for each user
internal open class CacheManager(private val context: Context) : CacheStore {
    // Caches
    private lateinit var buildingsCache: BuildingFileCache
    private lateinit var imageCache: StreamCache<InputStream>

    // Current paths
    lateinit var cacheDir: File
    /**
     * Flag to indicate if the current cache is initialized.
     */
    var initialized = false
    // Initialization
    fun initForUser(user: String) {
        // All setup runs under the instance lock. The hashes key the caches by dashboard, by user,
        // and by the dashboard/user pair.
        synchronized(this) {
            val dashboardUrl: String = DashboardSettings.urlHolder.dashboardUrl()
            CacheKeys.dashboardHash = DateFormats.sha256(dashboardUrl)
            CacheKeys.userHash = DateFormats.sha256(user)
            CacheKeys.dashboardUserHash = DateFormats.sha256("$dashboardUrl/$user")
            // Create new caches
            cacheDir = FileConstants.cacheDirectory(context, NotificationFactory.cacheFolderName())

            // Delete the legacy cache directory if it holds sha1 named entries
            val shaPath = String.format("%s/%s/%s", "situmsdk", "data", "cache")
            val shaDir = File(shaPath)
            val children = shaDir.listFiles()
            // listFiles returns null when the directory is missing. One child named with 40 hex
            // characters is enough to delete the whole legacy directory.
            if (shaDir.exists() && children != null) {
                for (child in children) {
                    if (child.name.matches("^[a-fA-F0-9]{40}$".toRegex())) {
                        FileUtils.delete(shaDir)
                    }
                }
            }

            // The cache directory is created only if it is missing.
            if (!cacheDir.isDirectory) {
                FileUtils.makeDirs(cacheDir)
            }

            buildingsCache = BuildingFileCache(cacheDir, StreamCodec())
            synchronized(this) {
                val imageCacheDir = File(cacheDir, "images")
                imageCache = FileStreamCache(imageCacheDir, StreamCodec())
            }

            // Update flag
            initialized = true
        }
    }

    /**
     * getImageCache and clearBuildingCache throw IllegalStateException until initForUser has run.
     */
    private fun checkInitialized() {
        check(initialized) { "Cache manager not initialized" }
    }

    fun getImageCache(buildingIdentifier: String): StreamCache<InputStream> {
        checkInitialized()
        // Each building has its own cache
        val buildingImageCacheDirPath = "buildings/$buildingIdentifier/images"
        val buildingImageCacheDir = FileUtils.child(cacheDir,buildingImageCacheDirPath)
        return FileStreamCache(buildingImageCacheDir, StreamCodec())
    }

    fun clearBuildingCache(buildingIdentifier: String) {
        checkInitialized()
        // Each building has its own directory
        val buildingDirPath = "buildings/$buildingIdentifier/"
        val buildingDir = FileUtils.child(cacheDir,buildingDirPath)

        if (buildingDir.exists()) {
            FileUtils.delete(buildingDir)
        }
    }

    /**
     * Deletes everything under cacheDir, including image caches, and then recreates the empty
     * directory.
     */
    @Synchronized
    override fun clear() {
        // Delete cache dir and recreate it
        FileUtils.delete(cacheDir)
        FileUtils.makeDirs(cacheDir)
    }
}
