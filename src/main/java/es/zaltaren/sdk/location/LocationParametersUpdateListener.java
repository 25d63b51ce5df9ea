/*
 * onApplied hands back the update that took effect, and onError gives the reason it did not.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.error.Error;

/**
 * Result of {@link LocationManager#updateLocationParameters}.
 */
public interface LocationParametersUpdateListener {
    void onApplied(LocationParametersUpdate update);

    void onError(Error error);
}
