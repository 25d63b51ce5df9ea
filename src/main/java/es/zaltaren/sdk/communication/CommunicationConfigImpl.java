/*
 * Holds the NetworkOptions for communication, substituting the provider's defaults whenever null
 * is applied through the constructors or applyNetworkOptions.
 */
package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.internal.NetworkOptionsProvider;

/**
 * Implementation of the class that holds all configuration options for
 * the {@link CommunicationManager}.
 */
public class CommunicationConfigImpl implements CommunicationConfig {

    public NetworkOptions networkOptions = null;

    public CommunicationConfigImpl(){
        applyNetworkOptions(null);
    }

    public CommunicationConfigImpl(NetworkOptions networkOptions){
        applyNetworkOptions(networkOptions);
    }

    /**
     * Final, so the call made from the constructors cannot be overridden by a subclass; null
     * selects NetworkOptionsProvider.defaultNetworkOptions().
     */
    public final void applyNetworkOptions(NetworkOptions networkOptions){
        if(networkOptions == null){
            this.networkOptions = NetworkOptionsProvider.defaultNetworkOptions();
        }else{
            this.networkOptions = networkOptions;
        }
    }

    @Override
    public NetworkOptions getNetworkOptions() {
        return networkOptions;
    }

    /**
     * Unlike applyNetworkOptions, this stores the argument as given, so null here leaves
     * getNetworkOptions returning null.
     */
    public void setNetworkOptions(NetworkOptions networkOptions) {
        this.networkOptions = networkOptions;
    }
}
