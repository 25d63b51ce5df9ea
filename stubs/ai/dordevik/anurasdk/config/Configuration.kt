// Stand-in for the Anura SDK's pipeline configurations: runtime parameters by key.
package ai.dordevik.anurasdk.config

import android.content.Context

open class Configuration<K, V>(val context: Context, json: String?) {
    protected val parameters = HashMap<K, V>()

    fun getId(): String = javaClass.simpleName

    fun setRuntimeParameter(key: K, value: V) { parameters[key] = value }
}

class CameraConfiguration(context: Context, json: String?) : Configuration<String, String>(context, json)

class DfxPipeConfiguration(context: Context, json: String?) : Configuration<DfxPipeConfiguration.RuntimeKey, Any>(context, json) {
    enum class RuntimeKey {
        TOTAL_NUMBER_CHUNKS, DURATION_PER_CHUNK, CHECK_FACE_DISTANCE, CHECK_MAX_FACE_DISTANCE, CHECK_FACE_CENTERED,
        CHECK_FACE_DIRECTION, CHECK_FACE_MOVEMENT
    }

    fun getRuntimeParameterInt(key: RuntimeKey, default: Int): Int? = (parameters[key] as? Number)?.toInt() ?: default

    fun getRuntimeParameterFloat(key: RuntimeKey, default: Float): Float? = (parameters[key] as? Number)?.toFloat() ?: default

    fun getRuntimeParameterBoolean(key: RuntimeKey, default: Boolean): Boolean = parameters[key] as? Boolean ?: default
}

class RenderingVideoSinkConfig(context: Context, json: String?) : Configuration<RenderingVideoSinkConfig.RuntimeKey, String>(context, json) {
    enum class RuntimeKey { UPDATE_HISTOGRAM }
}
