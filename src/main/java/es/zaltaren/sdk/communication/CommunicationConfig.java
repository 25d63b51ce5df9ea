/*
 * Supplies the NetworkOptions, meaning the cache strategy and image preloading, that a
 * communication request should use.
 */
package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.configuration.network.NetworkOptions;

public interface CommunicationConfig {
    NetworkOptions getNetworkOptions();
}
