/*
 * Adapts a string handler to an untyped one and tracks each prefetch outcome.
 */
package es.zaltaren.sdk.internal

internal class PrefetchInfoHandler(private val delegate: es.zaltaren.sdk.utils.Handler<String>)
    : es.zaltaren.sdk.utils.Handler<Any> {
    override fun onSuccess(obtained: Any) {
        // The result must be a String or the cast throws. The delegate receives a fixed message,
        // not this value.
        val stringResult = obtained as String
        IoScope.trackEvent("Buildings info prefetched correctly", "fetch_info")
        delegate.onSuccess("Info downloaded correctly")
    }

    override fun onFailure(error: es.zaltaren.sdk.error.Error) {
        delegate.onFailure(error)
        IoScope.trackEvent(
            "Buildings info prefetch failed. Error: $error",
            "fetch_info")

    }

}
