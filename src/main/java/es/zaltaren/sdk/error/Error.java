package es.zaltaren.sdk.error;

import android.os.Bundle;

/**
 * An error reported by the SDK: a numeric code and a message within a domain, with optional
 * extras.
 */
public interface Error {
    enum Domain { COMMUNICATION, ROUTE, LOCATION, CARTOGRAPHY, CALIBRATION, REALTIME, GENERIC }

    int getCode();

    String getMessage();

    Domain getDomain();

    Bundle getExtras();
}
