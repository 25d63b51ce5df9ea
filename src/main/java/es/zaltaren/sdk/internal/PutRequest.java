/*
 * Holds what one dashboard write needs and turns its answer into a result.
 */
package es.zaltaren.sdk.internal;

/** A write to a dashboard path; parser reads the answer (null keeps its text). */
public class PutRequest<T> {
    public final NetworkClient client;
    public final ApiUrls.DashboardUrlHolder urlHolder;
    public final JsonObjectParser parser;

    public PutRequest(NetworkClient client, ApiUrls.DashboardUrlHolder urlHolder, JsonObjectParser parser) {
        this.client = client;
        this.urlHolder = urlHolder;
        this.parser = parser;
    }

    /** The answer as the parser reads it; an empty answer gives fallback. */
    public Object parse(String body, Object fallback) throws org.json.JSONException {
        if (body == null || body.trim().isEmpty()) {
            return fallback;
        }
        // With a parser set, the body must be a JSON object, or JSONException is thrown. For
        // example, a body of "  " returns fallback, and a body of "ok" with no parser returns
        // "ok".
        return parser == null ? body : parser.parse(new org.json.JSONObject(body));
    }
}
