/*
 * Moves a queue of pending uploads forward after the server answers the current upload. The upload
 * in flight is the head of pendingUploads: its file is deleted, index 0 is removed and sender
 * starts the next one. Failures other than 422 leave the file and the list as they are and start
 * nothing further.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;

public class CacheFileDeleteHandler implements Handler<byte[]> {
    public final PendingUpload upload;
    public final List<PendingUpload> pendingUploads;
    public final List<PendingUpload> items;
    public final PendingUploadSender sender;

    public CacheFileDeleteHandler(PendingUploadSender sender, PendingUpload upload, List<PendingUpload> pendingUploads, List<PendingUpload> items) {
        this.sender = sender;
        this.upload = upload;
        this.pendingUploads = pendingUploads;
        this.items = items;
    }

    @Override // es.zaltaren.sdk.utils.Handler
    public void onSuccess(byte[] response) {
        this.upload.file.delete();
        // Assumes upload sits at index 0; removing from an empty list throws
        // IndexOutOfBoundsException.
        this.pendingUploads.remove(0);
        this.sender.uploadNext(this.items, this.pendingUploads);
    }

    @Override // es.zaltaren.sdk.utils.Handler
    public void onFailure(Error error) {
        // 422: the server rejected the file, so it is dropped instead of retried
        if (error.getCode() == 422) {
            this.upload.file.delete();
            this.pendingUploads.remove(0);
            this.sender.uploadNext(this.items, this.pendingUploads);
            return;
        }
    }
}
