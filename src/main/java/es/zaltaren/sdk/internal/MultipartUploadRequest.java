/*
 * A PutRequest under its own type name that adds nothing; every behaviour is inherited unchanged.
 */
package es.zaltaren.sdk.internal;

public class MultipartUploadRequest<T> extends PutRequest<T> {
    public MultipartUploadRequest(NetworkClient client, ApiUrls.DashboardUrlHolder urlHolder, JsonObjectParser parser) {
        super(client, urlHolder, parser);
    }
}
