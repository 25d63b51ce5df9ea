/*
 * Passes the text result of a multipart upload to a Handler that expects bytes. Success hands over
 * the body's bytes, and failure passes the Error unchanged.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/** Hands the answer to an upload on as bytes. */
public class UploadResponseCallback implements RequestCallback.ResponseCallback<String> {
    public final MultipartUploadRequest request;
    public final Handler handler;

    public UploadResponseCallback(MultipartUploadRequest request, Handler handler) {
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void onSuccess(String body) {
        // getBytes() with no argument encodes with the platform default charset.
        handler.onSuccess(body.getBytes());
    }

    @Override
    public void onFailure(Error error) {
        handler.onFailure(error);
    }
}
