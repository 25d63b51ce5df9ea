/*
 * Callback pair for realtime location reads: the data arrives through one method, a failure's
 * Error through the other.
 */
package es.zaltaren.sdk.realtime;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.realtime.RealTimeData;

/**
 * Receives the other users' locations read for a {@link RealTimeRequest}.
 */
public interface RealTimeListener {
    void onUserLocations(RealTimeData data);

    void onError(Error error);
}
