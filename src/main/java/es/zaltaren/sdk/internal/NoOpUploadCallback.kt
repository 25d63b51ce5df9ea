/*
 * An UploadCallback whose start, upload and error events do nothing.
 */
package es.zaltaren.sdk.internal

internal class NoOpUploadCallback : UploadCallback {
    override fun onStart() {}
    override fun onBuildingUploaded(id: Long, buildingIdentifierToUpload: String) {}
    override fun onError(message: String) {}
}
