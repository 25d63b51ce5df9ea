// Stand-in for the DeepAffex REST licence server client: it issues no licence and no token, so it refuses every request through the listener's onError.
package ai.dordevik.anurasdk.network

import ai.dordevik.anurasdk.error.AnuraError
import android.os.Handler
import android.os.Looper

/** Where the device token is kept between runs. */
interface TokenStore {
    val token: String
}

/** Server addresses the SDK talks to. */
object DeepAffexDataSpec {
    var REST_SERVER = ""
    var WS_SERVER = ""
}

/** Holds the device token that measurement requests are sent with. */
class DeepFXClient private constructor() {
    var token: String? = null
        private set

    fun setTokenAuthorisation(token: String?) { this.token = token }

    companion object {
        private val instance = DeepFXClient()
        fun getInstance() = instance
    }
}

class RestClient private constructor() {
    interface Listener {
        fun onResult(token: Int, result: String?)
        fun onError(errorInfo: AnuraError.NetworkErrorInfo?)
    }

    private var listener: Listener? = null
    private var tokenStore: TokenStore? = null

    fun setListener(listener: Listener) { this.listener = listener }

    fun setTokenStore(tokenStore: TokenStore) { this.tokenStore = tokenStore }

    fun registerLicense(deviceId: String, appVersion: String, licenseKey: String): Int =
        refuse(REGISTER_LICENSE, AnuraError.Network.LICENSE_EXPIRED, "licence $licenseKey not registered for $deviceId")

    fun verifyToken(token: String?): Int = refuse(LICENSE_STATUS, AnuraError.Network.LICENSE_TOKEN_INVALID, "token not issued")

    fun getHash(token: String?, studyId: String, branch: String): Int =
        refuse(STUDY_HASH, AnuraError.Network.LICENSE_TOKEN_INVALID, "token not issued")

    fun getStudyFile(token: String?, studyId: String, branch: String): Int =
        refuse(STUDY_FILE, AnuraError.Network.LICENSE_TOKEN_INVALID, "token not issued")

    /** The answer comes later on the main looper, as a server's would, to the listener set by then. */
    private fun refuse(request: Int, error: AnuraError.Network, message: String): Int {
        Handler(Looper.getMainLooper()).post { listener?.onError(AnuraError.NetworkErrorInfo(request, error, message)) }
        return request
    }

    companion object {
        const val LICENSE_STATUS = 702
        const val REGISTER_LICENSE = 705
        const val STUDY_FILE = 805
        const val STUDY_HASH = 806
        private val instance = RestClient()
        fun getInstance() = instance
    }
}
