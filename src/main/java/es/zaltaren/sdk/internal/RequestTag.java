/*
 * Pairs a value with its class so it can be looked up by type.
 */
package es.zaltaren.sdk.internal;

/** A typed okhttp request tag. */
public class RequestTag<T> {
    public final Class<T> type;
    public final T value;

    public RequestTag(Class<T> type, T value) {
        this.type = type;
        this.value = value;
    }
}
