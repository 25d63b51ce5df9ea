/*
 * An immutable record of one queued upload: its id, the building it belongs to and the file to
 * send, all fixed at construction.
 */
package es.zaltaren.sdk.internal;

import java.io.File;

/** A simulation file waiting to be uploaded for a building. */
public class PendingUpload {
    public final long id;
    public final String buildingId;
    public final File file;

    public PendingUpload(long id, String buildingId, File file) {
        this.id = id;
        this.buildingId = buildingId;
        this.file = file;
    }
}
