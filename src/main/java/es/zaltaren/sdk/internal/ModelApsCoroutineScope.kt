package es.zaltaren.sdk.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Coroutine scope that holds the ModelAps DAO.
 */
internal class ModelApsCoroutineScope(
    val modelApsDao: ModelApsDao,
    coroutineContext: CoroutineContext = Dispatchers.IO
) : CoroutineScope by CoroutineScope(coroutineContext)
