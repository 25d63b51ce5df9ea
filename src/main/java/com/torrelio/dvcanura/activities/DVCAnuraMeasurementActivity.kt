/*
 * Runs one camera-based face measurement and hands the outcome back to the calling activity.
 * onCreate reads the initialization data and device token, then initPipeline builds the core, the
 * face tracker, the countdown and the pipeline. The pipeline then calls back through the listener
 * methods: preparing, prepared (which starts the 3-step countdown), started, progress, partial
 * results and done. Per-chunk SNR checks can cancel the run early. A run ends with
 * finishSuccessMeasurementActivity, which returns per-channel values, or with
 * finishErrorMeasurementActivity. core stays null when no pipeline was built, and the lifecycle
 * and stop methods use that as their guard.
 */
package com.torrelio.dvcanura.activities

import ai.dordevik.anuracream.ui.views.MeasurementView
import ai.dordevik.anuracream.utils.DisplayUtil
import ai.dordevik.anurasdk.config.CameraConfiguration
import ai.dordevik.anurasdk.config.Configuration
import ai.dordevik.anurasdk.config.DfxPipeConfiguration
import ai.dordevik.anurasdk.config.RenderingVideoSinkConfig
import ai.dordevik.anurasdk.core.Core
import ai.dordevik.anurasdk.core.MeasurementPipeline
import ai.dordevik.anurasdk.core.MeasurementPipelineListener
import ai.dordevik.anurasdk.core.VideoFormat
import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire
import ai.dordevik.anurasdk.core.result.MeasurementResults
import ai.dordevik.anurasdk.core.states.MeasurementState
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.face.FaceTrackerAdapter
import ai.dordevik.anurasdk.face.MediaPipeFaceTracker
import ai.dordevik.anurasdk.network.DeepAffexDataSpec
import ai.dordevik.anurasdk.network.DeepFXClient
import ai.dordevik.anurasdk.render.Render
import ai.dordevik.anurasdk.utils.Countdown
import ai.dordevik.anurasdk.utils.DCResult
import ai.dordevik.anurasdk.utils.DefaultCountdown
import ai.dordevik.anurasdk.utils.ImageUtils
import ai.dordevik.anurasdk.views.AbstractTrackerView
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration
import ai.dordevik.dfx.ChunkPayload
import ai.dordevik.dfx.ConstraintResult
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import com.torrelio.dvcanura.data.error.DVMeasurementError
import com.torrelio.dvcanura.data.initializationData.DVInitializationDataEntity
import com.torrelio.dvcanura.data.measurement.DVCAnuraMeasurementValue
import com.torrelio.dvcanura.utils.ResourceUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import data.constants.DVCAnuraConstantObject
import data.user.diabetes.DVUserDiabetesEntity
import java.io.File
import java.io.Serializable

/**
 * Measurement screen that drives the camera pipeline, shows face constraints, countdown, heart
 * rate and SNR feedback, and returns either per-channel results or a DVMeasurementError
 * (RESULT_CANCELED for a user cancel) to the caller.
 */
class DVCAnuraMeasurementActivity : Activity(),MeasurementPipelineListener,AbstractTrackerView.TrackerViewListener {
    companion object {
        /**
         * Shared by every instance through the companion object; stopMeasurement clears all of its
         * pending callbacks and messages.
         */
        val handler = Handler(Looper.getMainLooper())
    }
    /**
     * Defaults only. initPipeline overwrites both from the pipe configuration before the pipeline
     * is created, and MEASUREMENT_DURATION is passed to the pipeline as whole seconds.
     */
    var TOTAL_NUMBER_CHUNKS = 6
    var MEASUREMENT_DURATION = 30.0
    /**
     * SNR of the last chunk that passed handlePartialResultSNR or handleFinalResultSNR. It is used
     * to detect two chunks in a row reporting exactly -100.
     */
    private var preSnr: Float = 0f
    private lateinit var measurementView: MeasurementView
    private lateinit var closeButton : ImageView
    private lateinit var trackerView: AbstractTrackerView
    /**
     * Non-null only after initPipeline, which runs only when a device token was supplied.
     */
    private var core: Core? = null
    var deviceToken: String? = null
    private var format: VideoFormat? = null
    private var cameraId: String? = null
    private var dialog: AlertDialog? = null
    /**
     * Assigned only in onMeasurementPreparing. startMeasurement reads it, so that callback must
     * have run before the countdown can end.
     */
    private lateinit var lastStatus: ConstraintResult.ConstraintStatus
    private var countdown: Countdown? = null
    /**
     * Set after a successful finish so that onPause does not overwrite the result with
     * userCancelled. onPause resets it afterwards.
     */
    var finishToReadFace = false
    private lateinit var faceTracker: FaceTrackerAdapter
    private lateinit var render: Render
    private lateinit var measurementUIConfig: MeasurementUIConfiguration
    private lateinit var measurementPipeline: MeasurementPipeline
    private  var measurementViewState: MeasurementState = MeasurementState.Off
    private var isNetworkAvailable = true
    private lateinit var initializationData: DVInitializationDataEntity
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
    /**
     * Builds the screen from resources looked up by name, loads the logo from assets and
     * configures the tracker view. The pipeline is created only if a device token was passed in.
     * Without a token, the screen finishes at once with sdkConfiguration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Without an application object nothing else is set up, so the lateinit views stay
        // unassigned.
        if (application == null) return
        if (application.resources != null) {
            setContentView(application.resources.getIdentifier("activity_dvcanura_measurement","layout",application.packageName))
        }
        measurementView = findViewById(resources.getIdentifier("measurement_view","id",packageName))

        // UI config
        measurementUIConfig = MeasurementUIConfiguration()
        measurementView.setMeasurementUIConfiguration(measurementUIConfig)
        closeButton =  findViewById(resources.getIdentifier("iv_close","id",packageName))
        closeButton.setOnClickListener {
            super.onBackPressed()
            finish()
        }

        // The cast fails with an exception if the extra is missing or has another type. Every
        // later step depends on this object.
        initializationData = intent?.getSerializableExtra("initialization_data_key") as DVInitializationDataEntity
        val logoPath = "www/img/"+initializationData.application.logo
        val inputStream = assets.open(logoPath)
        val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
        measurementView.anuraIconIv.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        measurementView.anuraIconIv.foregroundGravity = Gravity.CENTER_HORIZONTAL
        val params = measurementView.anuraIconIv.layoutParams as ViewGroup.MarginLayoutParams
        // Margins are raw pixels: 100 above and 50 below the logo.
        params.setMargins(0, 100, 0, 50)
        measurementView.anuraIconIv.layoutParams = params

        measurementView.anuraIconIv.setImageBitmap(bitmap)
        trackerView = measurementView.tracker
        // 480 x 640 matches the VideoFormat frame size created below, so tracker coordinates line
        // up with camera frames.
        trackerView.setImageDimension(480f, 640f)
        trackerView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        trackerView.setListener(this)

        deviceToken = intent.getStringExtra("device_token")
        if (deviceToken != null) {
            DeepAffexDataSpec.REST_SERVER = "https://api.deepaffex.ai:443"
            DeepAffexDataSpec.WS_SERVER = "wss://api.deepaffex.ai:443"
            DeepFXClient.getInstance().setTokenAuthorisation(deviceToken)

            // RGBA frames at 30 fps, 480 wide and 640 high. The renderer and the pipeline both
            // receive this same format.
            format = VideoFormat(VideoFormat.ColorFormat.RGBA, 30, 480, 640)
            val isOval = measurementUIConfig.measurementOutlineStyle == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL
            render = Render.createGL20Render(format,isOval)
            initPipeline()
        } else {
            finishErrorMeasurementActivity(DVMeasurementError.sdkConfiguration)
        }
    }

    /**
     * Re-attaches the listener and prepares the pipeline each time the screen returns to the
     * foreground. A failed prepare goes through the common error handling.
     */
    override fun onResume() {
        if (core != null) {
            measurementPipeline.setListener(this)
            val result = measurementPipeline.prepare(true)
            if (result != AnuraError.Core.OK) {
                handleMeasurementError(result)
            }
        }
        trackerView.showMask(true)
        // Example: on a 1080 x 2340 screen, scaleX = 2.25 and scaleY = 3.65625. The larger value
        // gives 474 * 3.65625 = 1733.06, so the bottom offset becomes 1733.
        val measurementBarWidth = 474
        val scaleX = Resources.getSystem().displayMetrics.widthPixels / 480f
        val scaleY = Resources.getSystem().displayMetrics.heightPixels / 640f
        val bottomOffset = (measurementBarWidth * Math.max(scaleX, scaleY)).toInt()
        measurementView.setStarsPosition(30, bottomOffset, 30, 0)
        super.onResume()
    }

    /**
     * Any pause stops the run and releases the camera. Unless a success result was already
     * produced, it also finishes the screen as a user cancel, so leaving the app ends the
     * measurement.
     */
    override fun onPause() {
        super.onPause()
        stopMeasurement(true)
        if (core != null) {
            measurementPipeline.unprepare()
        }
        if (!finishToReadFace) {
            finishErrorMeasurementActivity(DVMeasurementError.userCancelled)
        }
        finishToReadFace = false
    }

    /**
     * Stops the countdown and releases the tracker view. The pipeline and face tracker are closed
     * only if they were created; failures while closing are logged rather than rethrown.
     */
    override fun onDestroy() {
        Log.d("MeasurementActivity", "Measurement screen destroyed")
        if (countdown != null) countdown!!.stop()
        trackerView.destroy()
        if (core != null) {
            try {
                measurementPipeline.close()
                faceTracker.close()
            } catch (error: Exception) {
                Log.e("MeasurementActivity", "Failed on closing pipeline: " + error.message)
            }
        }
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
        super.onDestroy()
    }


    /**
     * Creates the core and tracker and derives the measurement length from the pipe configuration.
     * It also wires up the countdown and builds the pipeline, and it must finish before onResume
     * calls prepare. The tracking region starts as the full screen and is replaced in
     * onSizeChanged.
     */
    private fun initPipeline() {
        val displayMetrics = resources.displayMetrics
        val screenWidth: Int = displayMetrics.widthPixels
        val screenHeight: Int = displayMetrics.heightPixels
        core = Core.createAnuraCore(this)
        faceTracker = MediaPipeFaceTracker(core!!.context)
        faceTracker.setTrackingRegion(0,0 ,screenWidth,screenHeight)

        val dfxPipeConfiguration: DfxPipeConfiguration = getDfxPipeConfiguration()
        // Falls back to 6 chunks and 5.0 s per chunk when the configuration has no value. With
        // those defaults the duration is 6 * 5.0 = 30.0 seconds.
        TOTAL_NUMBER_CHUNKS = dfxPipeConfiguration.getRuntimeParameterInt(
            DfxPipeConfiguration.RuntimeKey.TOTAL_NUMBER_CHUNKS,
            6
        )!!
        val durationPerChunk: Float =dfxPipeConfiguration.getRuntimeParameterFloat(
            DfxPipeConfiguration.RuntimeKey.DURATION_PER_CHUNK,
            5.0f
        )!!
        MEASUREMENT_DURATION = (TOTAL_NUMBER_CHUNKS * durationPerChunk).toDouble()
        trackerView.setMeasurementDuration(MEASUREMENT_DURATION)

        cameraId = intent.getStringExtra("cameraId")
        // Instantiate Countdown timer
        val callback: Countdown.Listener = object : Countdown.Listener {
            override fun onCountdownTick(value: Int) {
                runOnUiThread {
                    measurementView.setCountdown(value.toString())
                }
            }

            // With a token the measurement starts. Without one, the countdown stops and restarts
            // instead, in a loop until a token exists.
            override fun onCountdownEnd() {
                if (deviceToken != null) {
                    runOnUiThread {
                        startMeasurement()
                    }
                } else {
                    runOnUiThread {
                        stopMeasurement(true)
                        countdown?.start()
                        Log.d("MeasurementActivity", "No user token restart...")
                    }
                }
            }

            override fun onCountdownCancel() {
                runOnUiThread { measurementView.setCountdown("") }
            }
        }
        // Three ticks before onCountdownEnd; the countdown is started from onMeasurementPrepared.
        countdown = DefaultCountdown(3, callback)
        // Receives a freshly built set of configurations keyed by id, the study bytes and the same
        // renderer that is attached to the GL view below.
        measurementPipeline =
            MeasurementPipeline.createMeasurementPipeline(
                core!!,
                MEASUREMENT_DURATION.toInt(),
                format!!,
                getStudyFileByteData(),
                render,
                getConfigurations(),
                faceTracker,
                this
            )
        trackerView.setMeasurementDuration(MEASUREMENT_DURATION)
        val view = measurementView.trackerImageView
        // The GL view draws frames through the same Render object that the pipeline writes into.
        view.setRenderer(render as GLSurfaceView.Renderer?)
    }

    /**
     * Returns the path of config_file.dat in the files directory when that file exists. Otherwise
     * it returns the path of the bundled file name in the same directory, without checking that it
     * exists.
     */
    private fun  getConfigFile(): String {
        val fileName = "mobile20210122.dat"
        val filePath = filesDir.absolutePath + File.separator + "config_file.dat"
        val file = File(filePath)

        return if (file.exists() && file.isFile) {
            Log.d("MeasurementActivity", "getConfigFile use netFile path=" + filePath)
            filePath
        } else {
            filesDir.absolutePath + File.separator + fileName
        }
    }

    /**
     * The bytes are cached in the shared constant object. The first call reads config_file.dat
     * from the files directory when nothing is cached, and later calls reuse the cached array.
     */
    private fun getStudyFileByteData(): ByteArray {
        if (DVCAnuraConstantObject.studyFileBase64 != null) {
            return DVCAnuraConstantObject.studyFileBase64!!
        }
        // Fall back to a study file previously stored in the app's files directory
        val filePath = filesDir.absolutePath + File.separator + "config_file.dat"
        val file = File(filePath)
        if (file.exists() && file.isFile) {
            Log.d("MeasurementActivity", "getConfigFile use netFile path=" + filePath)
            DVCAnuraConstantObject.studyFileBase64 = file.readBytes()
        }
        return DVCAnuraConstantObject.studyFileBase64!!
    }

    /**
     * Each configuration is stored under its own getId() value, so the three entries have distinct
     * keys only as long as those ids differ.
     */
    private fun getConfigurations(): HashMap<String, Configuration<*, *>> {
        val configMap: HashMap<String, Configuration<*, *>> = HashMap<String, Configuration<*, *>>()
        val cameraConfig = getCameraConfiguration()
        val dfxPipeConfig = getDfxPipeConfiguration()
        val renderingConfig = getRenderingVideoSinkConfig()
        configMap[cameraConfig.getId()] = cameraConfig
        configMap[dfxPipeConfig.getId()] = dfxPipeConfig
        configMap[renderingConfig.getId()] = renderingConfig
        return configMap
    }
    /**
     * Histogram updates follow the UI configuration's showHistograms flag, passed as its string
     * form.
     */
    private fun getRenderingVideoSinkConfig(): RenderingVideoSinkConfig {
        val renderingConfig = RenderingVideoSinkConfig(application.applicationContext, null)
        renderingConfig.setRuntimeParameter(
            RenderingVideoSinkConfig.RuntimeKey.UPDATE_HISTOGRAM,
            measurementUIConfig.showHistograms.toString()
        )
        return renderingConfig
    }

    /**
     * Creates a new configuration on every call with all five face checks turned on: distance,
     * maximum distance, centring, direction and movement. initPipeline and getConfigurations each
     * build their own copy.
     */
    private fun getDfxPipeConfiguration(): DfxPipeConfiguration {
        val config = DfxPipeConfiguration(applicationContext, null)
        config.setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DISTANCE, true)
        config.setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_MAX_FACE_DISTANCE, true)
        config.setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_CENTERED, true)
        config.setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DIRECTION, true)
        config.setRuntimeParameter(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_MOVEMENT, true)

        return config
    }

    private fun getCameraConfiguration(): CameraConfiguration {
        return CameraConfiguration(this, null)
    }

    /**
     * Resets the feedback for a new attempt. lastStatus becomes Good, histograms and stars are
     * shown with the stars value set to -1, and the heart rate stays hidden until the measurement
     * starts.
     */
    override fun onMeasurementPreparing(dcResult: DCResult?) {
        lastStatus = ConstraintResult.ConstraintStatus.Good
        trackerView.flipTrackerColor(true)
        trackerView.showHistograms(true)
        measurementView.showStars(true)
        measurementView.setStars(-1f)
        measurementView.setPromptMsg( ResourceUtils.getMeasurementPerfect(application))

        measurementView.showHeartRate(false)
    }

    /**
     * The countdown starts only once the pipeline reports it is prepared; its end then calls
     * startMeasurement.
     */
    override fun onMeasurementPrepared() {
        if (countdown != null) countdown!!.start()
        measurementView.setPromptMsg( ResourceUtils.getMeasurementCountdown(application))
    }
override fun onMeasurementStarted() {
        measurementView.showHeartRate(true)
        measurementView.setHeartRate("--")
        measurementView.setPromptMsg("");
    }
    /**
     * Stopping from the pipeline side also resets the UI, because showMetrics is true.
     */
    override fun onMeasurementStopped() {
        stopMeasurement( true)
    }





    override fun onMeasurementLightParam(
        dcResult: DCResult,
        index: Int,
        maxISO: Int,
        exposureDuration: Long,
        aeCompensation: Int,
        lightQAS: Float
    ) {
        // The light quality value from the pipeline drives the star rating directly.
        measurementView.setStars(lightQAS)
    }

    override fun onHistogramReceived(regionCenters: FloatArray, histograms: FloatArray) {
        runOnUiThread {
            Log.d("MeasurementActivity", "onHistogramReceived")
            measurementView.tracker.setHistograms(histograms, regionCenters)
        }
    }
    /**
     * Turns the constraint report into one reason for the prompt. Not measuring cancels any
     * running countdown, so the run does not start while a constraint fails.
     */
    override fun onMeasurementConstraint(
        isMeasuring: Boolean,
        status: ConstraintResult.ConstraintStatus?,
        constraints: Map<String, ConstraintResult.ConstraintStatus>?
    ) {
        var reason = ConstraintResult.ConstraintReason.UNKNOWN
        if (constraints != null) {
            // Each key overwrites reason, so the one shown is the last key in the map's iteration
            // order. With an empty or null map, it stays UNKNOWN.
            for ((constraint, _) in constraints) {
                reason = ConstraintResult.getConstraintReasonFromString(constraint)
            }
        }
        if (!isMeasuring) countdown?.cancel()
        setCancelledReason(isMeasuring, status, reason)
    }


    override fun onMeasurementFinishAnalyzing() {
        super<MeasurementPipelineListener>.onMeasurementFinishAnalyzing()
    }


    override fun onMeasurementPartialResult(payload: ChunkPayload?, results: MeasurementResults) {
        Log.d("MeasurementActivity", "onMeasurementPartialResult - MeasurementID "+results.measurementID+" - "+results.chunkOrder)
        handlePartialResultSNR(results)
    }

    /**
     * A final chunk that fails the SNR check ends the screen with invalidMeasurementData.
     * Otherwise the results are returned and the flag is set for onPause.
     */
    override fun onMeasurementDone(payload: ChunkPayload?, result: MeasurementResults) {
        if (!handleFinalResultSNR(result)) {
            finishErrorMeasurementActivity(DVMeasurementError.invalidMeasurementData)
            return
        }
        finishSuccessMeasurementActivity(result)
        finishToReadFace = true

    }

    override fun onMeasurementError(error: AnuraError) {
        Log.d("MeasurementActivity","onMeasurementError"+error.toString())
        handleMeasurementError(error)
    }

    /**
     * Mirrors progress on the tracker. At 100 percent, only pending handler work is cleared,
     * because showMetrics is false. A non-cancelable waiting dialog then replaces any dialog
     * already showing.
     */
    override fun onMeasurementProgress(progressPercent: Float, frameRate: Float) {
        trackerView.setMeasurementProgress(progressPercent)

        if (progressPercent >= 100) {
            stopMeasurement(false)

            if (progressPercent >= 100.0) {
                stopMeasurement(false)
                if (dialog != null) {
                    if (dialog!!.isShowing) {
                        dialog!!.dismiss()
                    }
                }

                dialog = AlertDialog.Builder(this@DVCAnuraMeasurementActivity)
                    .setMessage(ResourceUtils.getMeasurementWaitingResult(application)).setCancelable(false).create()
                dialog!!.show()
            }
        }
    }

    /**
     * Does nothing unless lastStatus is Good. Otherwise it shows the progress bar from zero,
     * clears the prompt and countdown text, and starts the pipeline with a questionnaire built
     * from the user's profile.
     */
    private fun startMeasurement() {
        if (lastStatus != ConstraintResult.ConstraintStatus.Good) {
            Log.e("MeasurementActivity", "lastStatus=" + lastStatus.name + " !=Good")
            return
        }
        trackerView.showMask(true)
        trackerView.showMeasurementProgress(true)
        trackerView.setMeasurementProgress(0f)
        measurementView.setPromptMsg("")
        measurementView.setCountdown("")

        var diabete = "none"
        // Only type1 and type2 are passed through; every other diabetes value is sent as "none".
        when(initializationData.user.diabetes){
            DVUserDiabetesEntity.type1 -> diabete = "type1"
            DVUserDiabetesEntity.type2 -> diabete = "type2"
            else -> {}
        }

        val questionnaire = MeasurementQuestionnaire()
        questionnaire.sexAssignedAtBirth = initializationData.user.gender.name
        questionnaire.age = initializationData.user.age
        // Goes through a Double and truncates toward zero, so a height of 175.9 becomes 175.
        questionnaire.heightInCm = initializationData.user.height.toDouble().toInt()
        questionnaire.weightInKg = initializationData.user.weight
        questionnaire.diabetes = diabete
        questionnaire.smoking = initializationData.user.smoking
        questionnaire.bloodPressureMedication = initializationData.user.bloodpressuremedication
        val studyId = initializationData.application.licensing.studyID

        measurementPipeline.startMeasurement(questionnaire,studyId,initializationData.application.bundleIdentifier)

    }



    /**
     * Work is posted to the UI thread and skipped when no core exists. The handler is always
     * cleared. With showMetrics, the pipeline is stopped and the UI is fully reset. If the
     * pipeline stop does not return OK, the dialog, countdown and views are left unchanged.
     */
    private fun stopMeasurement(showMetrics: Boolean) {
        runOnUiThread {
            Log.d("MeasurementActivity", "Stop measurement: $showMetrics")
            if (core == null) return@runOnUiThread
            handler.removeCallbacksAndMessages(null)
            if (showMetrics) {
                val error: AnuraError = measurementPipeline.stopMeasurement()
                if (error != AnuraError.Core.OK) {
                    return@runOnUiThread
                }
                if (dialog != null && dialog!!.isShowing) {
                    dialog!!.dismiss()
                }

                // Restores the screen brightness setting through DisplayUtil before the countdown
                // and views are reset.
                DisplayUtil.resumeScreenBrightness(this)
                if (countdown != null) {
                    countdown!!.cancel()
                    countdown!!.stop()
                }
                trackerView.showMask(true)
                trackerView.showMeasurementProgress(false)
                trackerView.setMeasurementProgress(0f)
                trackerView.flipTrackerColor(false)
                trackerView.showHistograms(false)
                trackerView.flipHistoColor(false)

                measurementView.reset()
                measurementView.showHeartRate(false)
                measurementView.showStars(false)
            }
        }

    }
    /**
     * Set reason message
     */
    private fun setCancelledReason(
        isMeasuring: Boolean,
        constraintStatus: ConstraintResult.ConstraintStatus?,
        eReason: ConstraintResult.ConstraintReason
    ) {
        // While measuring, an Error or Warn status prefixes the canceled message and a newline.
        // Example: isMeasuring true with Warn and FACE_FAR gives the canceled message, a newline,
        // then the distance text.
        var userMessageScreen = ""
        if (isMeasuring && (constraintStatus == ConstraintResult.ConstraintStatus.Error || constraintStatus == ConstraintResult.ConstraintStatus.Warn)) {
            userMessageScreen =ResourceUtils.getMessageMeasurementCanceled(application)+"\n"
        }
        when (eReason) {
            // UNKNOWN, which is also the value when no constraint was reported, shares the
            // positioning message with the face position and direction reasons.
            ConstraintResult.ConstraintReason.FACE_NONE,
            ConstraintResult.ConstraintReason.FACE_OFFTARGET,
            ConstraintResult.ConstraintReason.FACE_DIRECTION,
            ConstraintResult.ConstraintReason.UNKNOWN -> {
                    userMessageScreen += ResourceUtils.getErrorConstraintPosition(application)
            }

            ConstraintResult.ConstraintReason.FACE_FAR -> userMessageScreen += ResourceUtils.getErrorConstraintDistance(application)
            ConstraintResult.ConstraintReason.FACE_MOVEMENT,
            ConstraintResult.ConstraintReason.CAMERA_MOVEMENT -> userMessageScreen += ResourceUtils.getErrorConstraintMovement(application)
            ConstraintResult.ConstraintReason.IMAGE_BACKLIT -> userMessageScreen += ResourceUtils.getErrorConstraintBrightness(application)
            ConstraintResult.ConstraintReason.IMAGE_DARK ->  userMessageScreen += ResourceUtils.getErrorConstraintDarkness(application)
            ConstraintResult.ConstraintReason.LOW_FPS -> userMessageScreen += ResourceUtils.getErrorConstraintFPS(application)
            else -> { Log.d("MeasurementActivity","Reason not identificated or detected: $userMessageScreen")}
        }
        Log.e("MeasurementActivity", userMessageScreen)
        runOnUiThread {
            measurementView.setPromptMsg(userMessageScreen)
            measurementView.showHeartRate(false)
        }
    }


    /**
     * Determines snr status and BPM level
     */
    private fun handlePartialResultSNR(result: MeasurementResults): Boolean {
        // Chunks 0 and 1 update the heart rate only when SNR is good and the rate is not -1,
        // otherwise the display is left as it was. From chunk 2 on, a failed check shows "--".
        // "%.0f" rounds, so 72.6 is shown as 73.
        val index: Number = result.chunkOrder
        Log.d("MeasurementActivity", "Current result index="+ index + " and snr=" +result.snr)
        trackerView.flipHistoColor(result.isSNRGood)
        if (index.toInt() < 2) {
            if (result.isSNRGood && result.heartRate.toInt() != -1) {
                setHeartRate(String.format("%.0f", result.heartRate))
            }
        } else if (index.toInt() >= 2) {
            if (result.isSNRGood && result.heartRate
                    .toInt() != -1
            ) {
                setHeartRate(String.format("%.0f", result.heartRate))
            } else {
                setHeartRate("--")
            }
        }
        //Check Snr for cancel measurement
        if (index.toInt() == 2) {
            val snr = result.snr.toFloat()
            if (!result.isSNRGood && snr != -90f) {
                stopMeasurement(true)
                setMeasurementErrorMsg(ResourceUtils.getErrorMessageSnrShort(application))
                return false
            }
        } else if (index.toInt() >= 3) {
            val snr = result.snr.toFloat()
            if ((!result.isSNRGood && snr != -100f) || snr == -100f && preSnr == -100f) {
                stopMeasurement(true)
                setMeasurementErrorMsg(ResourceUtils.getErrorMessageSnrShort(application))
                return false
            }
        }
        // Reached only when the chunk was not cancelled, so preSnr always holds the last accepted
        // chunk's value.
        preSnr = result.snr.toFloat()
        return true
    }

    /**
     * Determines if final snr is valid or not
     */
    private fun handleFinalResultSNR(results: MeasurementResults): Boolean {
        // Only the chunk matching the size of allResults is checked. Example: chunkOrder 5 with
        // six results and TOTAL_NUMBER_CHUNKS 6: a bad SNR returns false, while a good one stops
        // the run because 5 + 1 >= 6. In every other case the method returns true.
        val chunkOrder = results.chunkOrder
        val isSnrGood = results.isSNRGood
        trackerView.flipHistoColor(isSnrGood)
        if (chunkOrder + 1 == results.allResults.size){
            if (!results.isSNRGood) {
                stopMeasurement(true)
                return false
            }
            else if (results.chunkOrder + 1 >= TOTAL_NUMBER_CHUNKS) {
                stopMeasurement(true)
            }
        }
        preSnr = results.snr.toFloat()
        return true
    }

    /**
     * Runs on the UI thread and always ends with a full stop. Of the core errors, only face
     * tracker and unsupported camera show a message; any other core error maps to an empty string
     * and is not shown.
     */
    private fun handleMeasurementError(error: AnuraError) {
        runOnUiThread {
            Log.d("MeasurementActivity", "handleMeasurementError:$error")
            if (error is AnuraError.Core) {
                when (error) {
                    AnuraError.Core.FACE_TRACKER_ERROR -> ResourceUtils.getMeasurementFailed(application)
                    AnuraError.Core.CAMERA_NOT_SUPPORTED -> ResourceUtils.getErrorConstraintFPS(application)
                    else -> ""

                }.takeIf { it.isNotEmpty() }?.let { setMeasurementErrorMsg(it) }
            } else {
                when (error) {
                    // An expired licence finishes with sdkConfiguration and only logs the
                    // server-connection text without showing it.
                    AnuraError.Network.LICENSE_EXPIRED -> {
                        Log.d("MeasurementActivity", ResourceUtils.getErrorServerConnection(application))
                        finishErrorMeasurementActivity(DVMeasurementError.sdkConfiguration)
                    }
                    // Low SNR shows a message but, unlike the other network errors, does not
                    // finish the screen.
                    AnuraError.Network.LOW_SNR -> setMeasurementErrorMsg(ResourceUtils.getErrorMessageSnrShort(application))
                    AnuraError.Network.DFX_VALIDATION_ERROR -> {
                        setMeasurementErrorMsg( ResourceUtils.getMessageAnalyzerFailed(application))
                        finishErrorMeasurementActivity(DVMeasurementError.createMeasurement)
                    }
                    AnuraError.Network.DFX_GENERAL_ERROR, AnuraError.Network.DFX_DISCONNECTED_ERROR -> {
                        setMeasurementErrorMsg(ResourceUtils.getErrorServerConnection(application))
                        finishErrorMeasurementActivity(DVMeasurementError.createMeasurement)
                    }
                    AnuraError.Network.DFX_REQUEST_TIMEOUT -> {
                        setMeasurementErrorMsg( ResourceUtils.getMeasurementFailed(application))
                        finishErrorMeasurementActivity(DVMeasurementError.createMeasurement)
                    }
                    AnuraError.Network.LICENSE_TOKEN_EXPIRED, AnuraError.Network.LICENSE_TOKEN_INVALID -> {
                        setMeasurementErrorMsg(ResourceUtils.getMeasurementFailed(application))
                        finishErrorMeasurementActivity(DVMeasurementError.createMeasurement)
                    }
                    else -> {
                        setMeasurementErrorMsg(ResourceUtils.getMeasurementFailed(application))
                        finishErrorMeasurementActivity(DVMeasurementError.createMeasurement)

                    }
                }
            }
            stopMeasurement(true)
        }
    }
    /**
     * Every error prompt starts with the canceled message on its own line and hides the heart
     * rate.
     */
    private fun setMeasurementErrorMsg(message: String) {
        val userMessageScreen =
           ResourceUtils.getMessageMeasurementCanceled(application) +
                    "\n" +
                    message
        measurementView.setPromptMsg(userMessageScreen)
        measurementView.showHeartRate(false)
    }
    private fun setHeartRate(heartRateString: String) {
           measurementView.setHeartRate(heartRateString)
           measurementView.startHeartBeating()
    }

    /**
     * Recomputes the face target box for the new view size against 480 x 640 frames. It then
     * updates the tracker, if one exists, and the pipeline. measurementPipeline must already be
     * initialized when this runs.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Log.d("MeasurementActivity", "onSizeChanged w=$w h=$h")
        val faceTargetBox = ImageUtils.getFaceTargetBox(
            w,
            h,
            480,
            640,
            measurementUIConfig.measurementOutlineStyle == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL
        )
        trackerView.setFaceTargetBox(faceTargetBox)
        if (::faceTracker.isInitialized) faceTracker.setTrackingRegion(w, h, 480, 640)
        measurementPipeline.setScreenSize(w, h, oldw, oldh)
    }

    /**
     * When the network drops, the connection message is shown only if the state is outside
     * ReadyToMeasure, Measuring and Analyzing.
     */
    override fun onNetworkChange(isAvailable: Boolean) {
        isNetworkAvailable = isAvailable
        if (!isNetworkAvailable) {
            if (!(measurementViewState == MeasurementState.ReadyToMeasure|| measurementViewState == MeasurementState.Measuring|| measurementViewState == MeasurementState.Analyzing)) {
                setMeasurementErrorMsg(ResourceUtils.getErrorServerConnection(application))
            }
        }
    }


    /**
     * Returns the measurement results to the calling activity
     */

    private fun finishSuccessMeasurementActivity(measurementInfos: MeasurementResults) {
        // Serializes the results with Gson and reads the channels object and the multiplier back
        // from the JSON. Each channel with a dataList contributes its first value divided by the
        // multiplier. Example: 7250 with multiplier 100 gives 72.5. Channels whose dataList is
        // null are left out of the map.
        val result = Intent()
        val gson = Gson()
        val jsonObject: JsonObject = JsonParser.parseString(gson.toJson(measurementInfos)).asJsonObject
        val channelsJson: JsonObject = jsonObject.getAsJsonObject("channels")
        val multiplierJson: JsonPrimitive = jsonObject.getAsJsonPrimitive("multiplier")
        val multiplier = multiplierJson.asInt
        val resultsMap: MutableMap<String, Float?> = HashMap()
        for ((key, value) in channelsJson.entrySet()) {
            val jsonElement: JsonElement = JsonParser().parse(value.toString())
            val values: DVCAnuraMeasurementValue = gson.fromJson(jsonElement, DVCAnuraMeasurementValue::class.java)
            if (values.dataList != null) {
                val measurementValue: Float = values.dataList!![0].toFloat()
                resultsMap[key] = measurementValue.div(multiplier)
            }
        }

        result.putExtra("result", resultsMap as Serializable)

        // The result must be set before the screen finishes. onBackPressed here ends the screen
        // through the overridden back handling.
        setResult(DVCAnuraConstantObject.FINISH_MEASUREMENT_ACTIVITY_SUCCESS_RESULT_CODE, result)
        onBackPressed()

    }

    /**
     * Attaches the error to the result intent and finishes the screen.
     */
    private fun finishErrorMeasurementActivity(error : DVMeasurementError) {
        val result = Intent()
        result.putExtra("error", error)
        // A user cancel is returned as RESULT_CANCELED, any other error with the error result code;
        // both carry the error extra.
        if (error.errorCode() == DVMeasurementError.userCancelled.errorCode()) {
            setResult(Activity.RESULT_CANCELED, result)
        } else {
            setResult(DVCAnuraConstantObject.FINISH_MEASUREMENT_ACTIVITY_ERROR_RESULT_CODE, result)
        }
        finish()
    }


}
