/*
 * Sends a batch of simulation files through MapDataApi one after another and reports the outcome
 * of each. start calls onStart, then gives uploadNext two separate copies of the list. items stays
 * whole for the final report, while pendingUploads is the queue whose first entry is sent. A
 * CacheFileDeleteHandler holding this sender and both lists goes with each upload.
 */
package es.zaltaren.sdk.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads queued simulation files one at a time; each uploaded (or rejected) file is deleted and
 * the next one follows. When the queue is empty, every file that is gone counts as uploaded.
 */
public class PendingUploadSender {
    public final MapDataApi api;
    public final UploadCallback callback;

    public PendingUploadSender(MapDataApi api, UploadCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    public void start(List<PendingUpload> uploads) {
        callback.onStart();
        uploadNext(new ArrayList<>(uploads), new ArrayList<>(uploads));
    }

    public void uploadNext(List<PendingUpload> items, List<PendingUpload> pendingUploads) {
        if (pendingUploads.isEmpty()) {
            for (PendingUpload upload : items) {
                // A file that is still on disk is the only failure signal, and it is reported by
                // its name.
                if (upload.file.exists()) {
                    callback.onError("Not uploaded: " + upload.file.getName());
                } else {
                    callback.onBuildingUploaded(upload.id, upload.buildingId);
                }
            }
            return;
        }
        PendingUpload head = pendingUploads.get(0);
        api.uploadSimFile(head.buildingId, head.file, new CacheFileDeleteHandler(this, head, pendingUploads, items));
    }
}
