/*
 * A PutRequest under its own type name that adds nothing; all behaviour is inherited.
 */
package es.zaltaren.sdk.internal;

public class PatchRequest<T> extends PutRequest<T> {
    public PatchRequest(NetworkClient client, ApiUrls.DashboardUrlHolder urlHolder, JsonObjectParser parser) {
        super(client, urlHolder, parser);
    }
}
