/*
 * Builds ROUTE-domain errors through NotificationFactory, either fixed ones or ones rewrapped from
 * another error.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

/** Errors of the ROUTE domain. */
public final class RouteErrors {
    private RouteErrors() {
    }

    /** The requested destination POI is not in the building (code 3042). */
    public static Error poiNotFound() {
        return NotificationFactory.createError(Error.Domain.ROUTE, 3042, "The destination POI was not found in the building");
    }

    /** A data error moved to the ROUTE domain, with its code and message kept. */
    public static Error from(Error error) {
        // Only the domain changes: an error with code 404 in any domain becomes a ROUTE error with
        // code 404 and the same message.
        return NotificationFactory.createError(Error.Domain.ROUTE, error.getCode(), error.getMessage());
    }

    public static Error fromError(Error error) {
        // Gives the same result as from.
        return from(error);
    }
}
