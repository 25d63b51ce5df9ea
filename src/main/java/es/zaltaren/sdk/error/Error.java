/*
 * Common shape of every SDK failure: a code, a message, a Domain naming the area it came from, and
 * a Bundle of extras. As a Parcelable, it can be put into intents and bundles.
 */
package es.zaltaren.sdk.error;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * An error reported by the SDK: a numeric code and a message within a domain, with optional
 * extras. Parcelable, so it can travel in intents.
 */
public interface Error extends Parcelable {
    enum Domain { COMMUNICATION, ROUTE, LOCATION, CARTOGRAPHY, CALIBRATION, REALTIME, GENERIC }

    int getCode();

    String getMessage();

    Domain getDomain();

    Bundle getExtras();
}
