/*
 * Picks the network options from a config and falls back to defaults built by
 * NetworkOptionsImpl.Builder.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.communication.CommunicationConfig
import es.zaltaren.sdk.communication.CommunicationConfigImpl
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl

internal object NetworkOptionsProvider {
    @JvmStatic
    fun resolveNetworkOptions(config: CommunicationConfig?): NetworkOptions {
        // A null config, or one without options, is replaced by a wrapper around the default
        // options before its options are read.
        return (if (config == null || config.networkOptions == null)
            CommunicationConfigImpl(defaultNetworkOptions()) else config
            ).networkOptions
    }

    @JvmStatic
    fun defaultNetworkOptions(): NetworkOptions {
        return NetworkOptionsImpl.Builder().build()
    }
}
