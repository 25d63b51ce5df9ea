package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

/** Errors of the ROUTE domain. */
public final class RouteErrors {
    private RouteErrors() {
    }

    /** The requested destination POI is not in the building (code 3042). */
    public static Error poiNotFound() {
        ErrorInfo.Builder builder = new ErrorInfo.Builder();
        builder.domain = Error.Domain.ROUTE;
        builder.code = 3042;
        builder.message = "The destination POI was not found in the building";
        return new ErrorInfo(builder);
    }

    /** A data error moved to the ROUTE domain, with its code and message kept. */
    public static Error from(Error error) {
        ErrorInfo.Builder builder = new ErrorInfo.Builder();
        builder.domain = Error.Domain.ROUTE;
        builder.code = error.getCode();
        builder.message = error.getMessage();
        return new ErrorInfo(builder);
    }

    public static Error fromError(Error error) {
        return from(error);
    }
}
