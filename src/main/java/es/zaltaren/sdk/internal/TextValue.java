/*
 * Wraps a single immutable string, with one shared instance for the empty string.
 */
package es.zaltaren.sdk.internal;

public class TextValue {
    public static final TextValue EMPTY = new TextValue("");
    public final String value;

    public TextValue(String value) {
        this.value = value;
    }
}
