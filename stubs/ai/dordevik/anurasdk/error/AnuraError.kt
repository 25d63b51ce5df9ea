// Stand-in for the Anura SDK's error codes: core and network errors, and the details of a refused REST request.
package ai.dordevik.anurasdk.error

interface AnuraError {
    enum class Core : AnuraError { OK, ERROR, FACE_TRACKER_ERROR, CAMERA_NOT_SUPPORTED }

    enum class Network : AnuraError {
        LICENSE_EXPIRED, LOW_SNR, DFX_VALIDATION_ERROR, DFX_GENERAL_ERROR, DFX_DISCONNECTED_ERROR,
        DFX_REQUEST_TIMEOUT, LICENSE_TOKEN_EXPIRED, LICENSE_TOKEN_INVALID
    }

    data class NetworkErrorInfo(val request: Int, val error: Network, val message: String)
}
