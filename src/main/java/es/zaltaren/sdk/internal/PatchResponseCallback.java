/*
 * Reuses PutResponseCallback for a PatchRequest, with a fixed third argument.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.utils.Handler;

public class PatchResponseCallback extends PutResponseCallback {
    public PatchResponseCallback(PatchRequest request, Handler handler) {
        super(request, handler, "");
    }
}
