package es.zaltaren.sdk.internal

import android.content.Context
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.utils.Handler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Retrieves the remote configuration.
 */
internal class RemoteConfigFetcher(
    private val httpClient: NetworkClient,
    private val url: DashboardUrlHolder,
    private val streamReaderStrategy: StreamReaderStrategy<String>,
    private val logTag: String,
    coroutineContext: CoroutineContext
) : CoroutineScope,  ConfigFetcher {

    /**
     * All fetch work runs in a scope built from the given context.
     */
    private val scope: CoroutineScope = CoroutineScope(coroutineContext)

    private val cache = Dependencies.remoteConfigCache()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun fetch(
        context: Context?,
        pathParams: Array<String>?,
        queryParams: QueryParams,
        options: NetworkOptions?,
        handler: Handler<List<CacheItem>>?
    ) {
        /*
         * Aim is it: ask if there is any cache. If yes, then return cache items and refresh if network is present.
         *            If there's no cache, when network is present, fetch and return items. Otherwise, return error.
         */
        if (handler == null) return

        // Reached only with a handler; with a null handler, fetch does nothing.
        IoScope.trackEvent("Start $logTag", "time_measurement")

        scope.launch {
            val userEmail = ZaltarenSdk.configuration().currentEmailAccount()

            // The cache is per user. Without a current email it is skipped and only the server can
            // answer.
            val cachedResponse = if (userEmail == null) null else cache.find(userEmail)
            if (cachedResponse != null && !cachedResponse.values.isNullOrEmpty()) {

                IoScope.trackEvent("$logTag - using cache.", "fetch_info")

                // Cached items answer the caller at once. When online, a refresh follows with no
                // handler attached.
                handler.onSuccess(cachedResponse.values)

                if (!DateFormats.hasInternetConnection(context)) {
                    IoScope.trackEvent(
                        "$logTag - No Internet connection, no network update.",
                        "fetch_info"
                    )
                } else {
                    refreshFromServer(pathParams, queryParams, cachedResponse, null)
                }

            } else {

                if (!DateFormats.hasInternetConnection(context)) {
                    IoScope.trackEvent(
                        "$logTag - No local data nor Internet connection -> ERROR.",
                        "fetch_info"
                    )
                    // With neither usable cache nor connection, no request is made.
                    handler.onFailure(ApiErrors.connectionError())
                    return@launch
                }

                // Here cachedResponse is null or empty, so no If-Modified-Since header is sent.
                refreshFromServer(pathParams, queryParams, cachedResponse, handler)
            }
        }
    }



    /*
     * Requests the items from the server. When cached items exist, the request carries
     * If-Modified-Since with the cached date and uses the item list parser.
     */
    private fun refreshFromServer(
        pathParams: Array<String>?,
        queryParams: QueryParams,
        cacheInfo: CacheInfo?,
        handler: Handler<List<CacheItem>>?
    ) {

        // Now, call to the server based on the cache information.
        IoScope.trackEvent("$logTag - Updating from server", "fetch_info")

        // Without path params the URL is built from one empty segment.
        val clonedUrl = pathParams?.let { url.build(*it) } ?: url.build("")

        val gotItems = !cacheInfo?.values.orEmpty().isEmpty()
        var parser: ResponseParser<ItemListParser?>? = null

        val map: MutableMap<String, String> = mutableMapOf()

        // A conditional request is made only when cached items exist. The server may then reply
        // not modified.
        if (gotItems && cacheInfo != null) {
            val httpCacheHeader = cacheInfo.remoteConfiguration.date
            if (httpCacheHeader != null) {
                map["If-Modified-Since"] = httpCacheHeader
            }
            parser = ResponseParser<ItemListParser?>(ItemListParser::class.java, ItemListParser())
        }

        httpClient.get(clonedUrl, map, queryParams, parser, RemoteConfigCallback(gotItems, handler, cacheInfo, this))

    }


    /**
     * Saves the items to the cache of the current user, with the current date minus one minute.
     */
    fun saveToCache(list: List<CacheItem>) {
        val userEmail = ZaltarenSdk.configuration().currentEmailAccount()

        // Without a current email nothing is cached.
        if (userEmail != null) {
            // Update cache for this user
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH)
            format.timeZone = TimeZone.getTimeZone("UTC")
            // Backdated one minute; saving at 10:00:30 stores 09:59:30. A later If-Modified-Since
            // then still reports changes made just before saving.
            val date = format.format(Date(System.currentTimeMillis() - (1000 * 60).toLong()))

            cache.saveHeader(CacheHeader(userEmail, date))
            cache.saveItems(*list.toTypedArray())
        }
    }
}
