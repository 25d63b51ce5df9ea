package es.zaltaren.sdk.internal;

import android.os.Bundle;

import es.zaltaren.sdk.error.Error;

/** The SDK's one error class; built through {@link Builder}. */
public class ErrorInfo implements Error {
    public final Domain domain;
    public final int code;
    public final String message;
    public final Bundle details;

    public ErrorInfo(Builder builder) {
        this.domain = builder.domain;
        this.code = builder.code;
        this.message = builder.message;
        this.details = builder.details;
    }

    @Override public int getCode() { return code; }
    @Override public String getMessage() { return message; }
    @Override public Domain getDomain() { return domain; }
    @Override public Bundle getExtras() { return details; }

    @Override
    public String toString() {
        return "Error{domain=" + domain + ", code=" + code + ", message='" + message + "'}";
    }

    public static class Builder {
        public Domain domain = Domain.GENERIC;
        public int code;
        public String message;
        public final Bundle details = new Bundle();
    }
}
