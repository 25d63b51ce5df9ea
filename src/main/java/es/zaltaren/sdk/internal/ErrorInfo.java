/*
 * An immutable SDK error copied from a Builder. It is made Parcelable by writing the domain
 * ordinal, code, message and details bundle in that order, then reading them back in the same
 * order into a fresh Builder.
 */
package es.zaltaren.sdk.internal;

import android.os.Bundle;
import android.os.Parcel;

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The domain is stored as its ordinal, so reading needs the same Domain enum order on both
        // sides.
        dest.writeInt(domain.ordinal());
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeBundle(details);
    }

    public static final Creator<ErrorInfo> CREATOR = new Creator<ErrorInfo>() {
        @Override
        public ErrorInfo createFromParcel(Parcel in) {
            // A new Builder starts with the GENERIC domain and an empty bundle, which the read
            // values overwrite or fill.
            Builder builder = new Builder();
            builder.domain = Domain.values()[in.readInt()];
            builder.code = in.readInt();
            builder.message = in.readString();
            Bundle details = in.readBundle(ErrorInfo.class.getClassLoader());
            // A null bundle leaves details empty rather than null.
            if (details != null) {
                builder.details.putAll(details);
            }
            return new ErrorInfo(builder);
        }

        @Override
        public ErrorInfo[] newArray(int size) {
            return new ErrorInfo[size];
        }
    };

    public static class Builder {
        public Domain domain = Domain.GENERIC;
        public int code;
        public String message;
        /**
         * Final and created with the builder, so every ErrorInfo has a non-null details bundle
         * that callers fill instead of replacing.
         */
        public final Bundle details = new Bundle();
    }
}
