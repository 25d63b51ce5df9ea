/*
 * The same type-and-value pair as RequestTag, named for response parsers.
 */
package es.zaltaren.sdk.internal;

/** Tags a request with the parser its response is meant for. */
public class ResponseParser<T> extends RequestTag<T> {
    public ResponseParser(Class<T> type, T value) {
        super(type, value);
    }
}
