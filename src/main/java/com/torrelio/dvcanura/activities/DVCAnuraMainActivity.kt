/*
 * Runs the setup before a measurement and relays its outcome back to the caller. It reads a JSON
 * configuration from the launch intent and checks camera and storage permissions. It then verifies
 * or registers a device token through the REST client and compares the study file hash with the
 * stored one, downloading and writing the file only when they differ. Replies reach it through one
 * listener, keyed by integer codes, that routes them to the onResult handlers. Those handlers
 * chain the requests and share deviceToken, configurationData and the "DVAnura_config"
 * preferences. Every failure path ends in returnMeasurementErrorCallback, which sets an error
 * result and finishes.
 */
package com.torrelio.dvcanura.activities

import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.network.DeepAffexDataSpec
import ai.dordevik.anurasdk.network.DeepFXClient
import ai.dordevik.anurasdk.network.RestClient
import ai.dordevik.anurasdk.utils.AnuLogUtil

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ProgressBar

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.torrelio.dvcanura.data.error.DVMeasurementError
import com.torrelio.dvcanura.data.initializationData.DVInitializationDataEntity
import com.torrelio.dvcanura.utils.CustomFileUtils
import com.torrelio.dvcanura.utils.ResourceUtils
import com.torrelio.dvcanura.utils.SampleTokenStore
import com.torrelio.dvcanura.utils.SharedPreferencesHelper
import com.google.gson.Gson

import data.constants.DVCAnuraConstantObject

import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * Sits between the caller and DVCAnuraMeasurementActivity. Callers get back either the success
 * code with "result" or an error or cancel code with "error".
 */
@Suppress("SameParameterValue", "DEPRECATION", "DUPLICATE_LABEL_IN_WHEN")
class DVCAnuraMainActivity : Activity() {

    private val gson = Gson()
    /**
     * Set in onCreate from the "configurationData" intent extra. Every later step reads it, so
     * onCreate must assign it before any request is sent.
     */
    private lateinit var configurationData: DVInitializationDataEntity
    /**
     * Comes from the token store or from the registration reply. It is then passed to verifyToken,
     * getHash, getStudyFile and the measurement activity extras.
     */
    private var deviceToken : String? = null
    /**
     * Neither camera field is assigned in this class; both are only forwarded as extras and logged
     * in onNewIntent.
     */
    private var cameraId : String? = null
    private var cameraHD : Boolean = false
    private var loading: ProgressBar? = null
    /**
     * Replaced with a fresh store in initConnection; its token decides between registering a
     * licence and verifying an existing token.
     */
    private var tokenStore = SampleTokenStore()
    /**
     * These three are filled by restoreConfig from preferences, falling back to the configuration
     * values.
     */
    private var studyId: String? = null
    private var partnerID: String? = null
    private var license: String? = null

    // AnuraSDK configuration
    var SAMPLE_REST_URL = "https://api.deepaffex.ai:443"
    /**
     * Both URLs are defaults that restoreConfig overwrites from preferences before pushing them
     * into DeepAffexDataSpec.
     */
    var SAMPLE_WS_URL = "wss://api.deepaffex.ai:443"

    /**
     * The layout and progress bar are looked up by name at runtime, so "activity_dvcanura" and
     * "pb_progress" must exist in the app package. A missing view leaves loading null, which every
     * later access tolerates.
     */
    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (application == null) return
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        application.getResources()?.let {
            setContentView(it.getIdentifier("activity_dvcanura", "layout", application.packageName))
        }
        loading = findViewById(resources.getIdentifier("pb_progress", "id", packageName))
        val resource = ResourcesCompat.getColor(application.resources, ResourceUtils.getLoadingColor(application), null)
        val colorStateList = ColorStateList.valueOf(resource)
        loading?.let { it.indeterminateTintList = colorStateList }
        val snapshotJson = intent.getStringExtra("configurationData")
        configurationData = gson.fromJson(snapshotJson, DVInitializationDataEntity::class.java)
        // The same object is stored in the shared constants, so the flag writes on the next lines
        // are visible there too.
        DVCAnuraConstantObject.configurationData = this.configurationData

        // Each flag field is overwritten with what its is-accessor returns, before validation and
        // before the entity is forwarded to the measurement activity.
        this.configurationData.user.smoking = this.configurationData.user.isSmoking()
        this.configurationData.user.antihypertensive = this.configurationData.user.isAntihypertensive()
        this.configurationData.user.bloodpressuremedication = this.configurationData.user.isBloodpressuremedication()
        this.configurationData.user.diabetes = this.configurationData.user.isDiabetes()

        // Validation happens before any network call. Invalid data ends the activity at once with
        // the initialization error.
        if (!configurationData.isValid) {
            Log.d(TAG, "Incorrect initial data")
            returnMeasurementErrorCallback(DVMeasurementError.initialization)
            return
        }
        SharedPreferencesHelper.initialize(application)
        AnuLogUtil.setShowLog(false)
        CustomFileUtils.copyFileOrDir(this@DVCAnuraMainActivity, "mobile20210122.dat", "MainActivity")

        // Proceeds directly only when all permissions are already granted. Otherwise
        // onRequestPermissionsResult continues the flow, and only that path runs saveConfig and
        // restoreConfig first.
        if (checkAndRequestPermissions()) {
            initConnection()
        }
    }

    override fun onBackPressed() {
        // finishErrorMainActivity maps userCancelled to RESULT_CANCELED, so a back press reads as
        // a cancel to the caller.
        finishErrorMainActivity(DVMeasurementError.userCancelled)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result codes come back from DVCAnuraMeasurementActivity. The success code carries the
        // measurement under "result" and the error code the error under "error". Any other code is
        // ignored and this activity stays open.
        when (resultCode) {
            // A cancel from the measurement screen is passed on as userCancelled, so the caller
            // also gets RESULT_CANCELED.
            Activity.RESULT_CANCELED -> {
                returnMeasurementErrorCallback(DVMeasurementError.userCancelled)
            }
            DVCAnuraConstantObject.FINISH_MEASUREMENT_ACTIVITY_SUCCESS_RESULT_CODE -> {
                finishSuccessMainActivity(data?.getSerializableExtra("result"))
            }
            DVCAnuraConstantObject.FINISH_MEASUREMENT_ACTIVITY_ERROR_RESULT_CODE -> {
                // Only a DVMeasurementError extra is kept. A missing extra or another type becomes
                // null, which is still reported with the error result code.
                val error: DVMeasurementError? = data?.getSerializableExtra("error")?.let {
                    if (it is DVMeasurementError) {
                        it
                    } else {
                        null
                    }
                }
                returnMeasurementErrorCallback(error)
            }
            else -> Unit
        }
    }

    /**
     * Returns true only when nothing has to be requested. For example, on API 30 with the camera
     * granted and storage denied, the list is [READ_EXTERNAL_STORAGE]. The request is sent and
     * false is returned.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        var readExternalStoragePermission = PackageManager.PERMISSION_GRANTED
        // Below API 33 READ_EXTERNAL_STORAGE is checked too. From API 33 the variable stays
        // PERMISSION_GRANTED, so storage is never requested there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Si SDK es menor a 13 se comprueba el permiso READ_EXTERNAL_STORAGE
            readExternalStoragePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        val listPermissionsNeeded: MutableList<String> = ArrayList()
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (readExternalStoragePermission != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this, listPermissionsNeeded.toTypedArray(),
                REQUEST_ID_MULTIPLE_PERMISSIONS
            )
            return false
        }

        return true
    }

    /**
     * Ignores request codes other than its own permission request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // Rechecks the current grant state rather than reading grantResults, so the outcome
            // reflects the permissions actually held.
            val hasCameraPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

            // On API 33 and above this is true outright, matching checkAndRequestPermissions,
            // which never asks for storage there.
            val hasReadExternalStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            && ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED)

            if (hasCameraPermission && hasReadExternalStoragePermission) {
                // Same validity check as onCreate, needed because this path also reaches
                // initConnection.
                if (!configurationData.isValid) {
                    Log.d(TAG, "Incorrect initial data")
                    returnMeasurementErrorCallback(DVMeasurementError.initialization)
                    return
                }
                // saveConfig commits synchronously, so restoreConfig right after reads back the
                // values just written. For example, partnerID ends up equal to the
                // bundleIdentifier.
                saveConfig(configurationData)
                restoreConfig(configurationData)
                initConnection()
            } else {
                // A denial of either permission, storage included, is reported as the camera
                // permission error.
                Log.d(TAG, "Activate camera Permissions")
                returnMeasurementErrorCallback(DVMeasurementError.cameraPermission)
            }
        }
    }

    /**
     * Chooses one of two request chains. With no stored token it registers a licence; otherwise it
     * verifies the token. generateListener runs after either request is issued.
     */
    private fun initConnection() {
        DeepAffexDataSpec.REST_SERVER = "https://api.deepaffex.ai:443"
        DeepAffexDataSpec.WS_SERVER = "wss://api.deepaffex.ai:443"

        tokenStore = SampleTokenStore()
        RestClient.getInstance().setTokenStore(tokenStore)

        // An empty token means there is no device token yet, so a licence is registered first.
        if (tokenStore.token.length == 0) {
            registerLicence()
        } else {
            deviceToken = tokenStore.token
            connect()
        }
        generateListener()
    }

    /**
     * Each getString falls back to its default when the key is missing: the current URL fields, or
     * the matching configuration value. Because the defaults for the URLs are non-null, the
     * results are non-null too.
     */
    private fun restoreConfig(parsedJson: DVInitializationDataEntity?) {
        val sharedPref = this.getSharedPreferences("DVAnura_config", Context.MODE_PRIVATE)
        SAMPLE_REST_URL = sharedPref.getString("rest_server_key", SAMPLE_REST_URL)!!
        SAMPLE_WS_URL = sharedPref.getString("ws_server_key", SAMPLE_WS_URL)!!
        partnerID = sharedPref.getString("partner_id_key", parsedJson?.application?.bundleIdentifier)
        license = sharedPref.getString("license_key", parsedJson?.application?.licensing?.licenseKey)
        studyId = sharedPref.getString("study_id_key", parsedJson?.application?.licensing?.studyID)

        // Copies a stored token into deviceToken. The log masks the token value.
        if (tokenStore.token.length == 0) {
            Log.d(TAG, "El tokenStore est\u00e1 vac\u00edo")
        } else {
            Log.d(TAG, "El token es ***")
            deviceToken = tokenStore.token
        }
        // initConnection, called right after this on the permission path, sets the same two
        // servers again with fixed strings.
        DeepAffexDataSpec.REST_SERVER = SAMPLE_REST_URL
        DeepAffexDataSpec.WS_SERVER = SAMPLE_WS_URL
    }

    /**
     * Stores fixed server URLs together with identifiers from the configuration. commit writes
     * synchronously, which restoreConfig relies on when it reads them back immediately.
     */
    private fun saveConfig(parsedJson: DVInitializationDataEntity?) {
        val sharedPref = this.getSharedPreferences("DVAnura_config", Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putString("rest_server_key", "https://api.deepaffex.ai:443")
            putString("ws_server_key", "wss://api.deepaffex.ai:443")
            putString("partner_id_key", parsedJson?.application?.bundleIdentifier)
            putString("license_key", parsedJson?.application?.licensing?.licenseKey)
            putString("study_id_key", parsedJson?.application?.licensing?.studyID)
            commit()
        }
    }

    override fun onNewIntent(i: Intent?) {
        // Only logs; the camera fields are not changed by the new intent.
        val bundle = i?.getBundleExtra(CAMERA_BUNDLE_KEY)
        if (bundle != null) {
            val cameraId = this.cameraId
            val cameraHD = this.cameraHD
            Log.d(TAG, "on resume with bundle $bundle, $cameraId, high resolution: $cameraHD")
        }
        super.onNewIntent(i)
    }

    /**
     * Sends a verifyToken request whose reply is delivered as code 702 to onResultLicenseStatus.
     */
    private fun connect() {
        DeepAffexDataSpec.REST_SERVER = "https://api.deepaffex.ai:443"
        DeepAffexDataSpec.WS_SERVER = "wss://api.deepaffex.ai:443"
        Log.d(TAG, "Connect(): valor de deviceToken: ${if (deviceToken == null) "null" else "***"}")
        RestClient.getInstance().verifyToken(deviceToken)
        RestClient.getInstance().setListener(object : RestClient.Listener {
            override fun onResult(token: Int, result: String?) {
                // Codes map to handlers: 702 license status, 705 license registration, 805 study
                // file, 806 study hash. Other codes are ignored.
                when (token) {
                    702 -> onResultLicenseStatus(result)
                    705 -> onResultRegisterLicense(result)
                    805 -> onResultGetStudyFile(result)
                    806 -> onResultGetStudyHash(result)
                }
            }

            override fun onError(errorInfo: AnuraError.NetworkErrorInfo?) {
                Log.d(TAG, "Could not register license: $errorInfo")
                // The view change is posted to the UI thread before the activity is finished with
                // the configuration error.
                runOnUiThread {
                    this@DVCAnuraMainActivity.loading?.visibility = View.GONE
                }
                finishErrorMainActivity(DVMeasurementError.sdkConfiguration)
                finish()
            }
        })
    }

    private fun registerLicence() {
        DeepAffexDataSpec.REST_SERVER = "https://api.deepaffex.ai:443"
        DeepAffexDataSpec.WS_SERVER = "wss://api.deepaffex.ai:443"
        // Builds the device id from build properties joined by " / ". For example, manufacturer
        // "M", model "X" and release "13" give "M / X / 13".
        val deviceID = Build.MANUFACTURER + " / " + Build.MODEL + " / " + Build.VERSION.RELEASE
        // The reply arrives as code 705 and is handled by onResultRegisterLicense.
        RestClient.getInstance().registerLicense(
            deviceID,
            configurationData.application.version,
            configurationData.application.licensing.licenseKey
        )
    }

    /**
     * getString throws JSONException when "DeviceID" or "Token" is missing, and that ends the
     * activity with the configuration error. On success the token is saved, set as the client
     * authorization, and used to request the study hash, whose reply arrives as code 806.
     */
    private fun onResultRegisterLicense(result: String?) {
        try {
            val jsonResult = JSONObject(result)
            val deviceID = jsonResult.getString("DeviceID")
            val deviceToken = jsonResult.getString("Token")
            val sharedPref = getSharedPreferences("DVAnura_config", Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString("device_token", deviceToken)
                commit()
            }
            this.deviceToken = deviceToken
            DeepFXClient.getInstance().setTokenAuthorisation(this.deviceToken)
            val getHash = RestClient.getInstance().getHash(
                this.deviceToken,
                configurationData.application.licensing.studyID,
                "default"
            )
            Log.d(TAG, "Register license success. Start getting ConfigFile: $deviceID, $getHash")
        } catch (e: JSONException) {
            Log.d(TAG, "Register license failed... ${e.message}")
            returnMeasurementErrorCallback(DVMeasurementError.sdkConfiguration)
        }
    }

    /**
     * An inactive licence triggers a new registration, which continues in onResultRegisterLicense.
     * An active one requests the study hash, but only when a token is held.
     */
    private fun onResultLicenseStatus(result: String?) {
        Log.d(TAG, "License status: $result")
        try {
            val active = JSONObject(result).getBoolean("ActiveLicense")
            if (!active) {
                Log.d(TAG, "License expired")
                val deviceId = Build.MANUFACTURER + " / " + Build.MODEL + " / " + Build.VERSION.RELEASE
                val restClient = RestClient.getInstance()
                val appVersion = configurationData.application.version
                val licenseKey = configurationData.application.licensing.licenseKey
                restClient.registerLicense(deviceId, appVersion, licenseKey)
            } else {
                loading?.visibility = View.GONE
                Log.d(TAG, "License active")

                if (deviceToken != null) {
                    val licenseId = configurationData.application.licensing.studyID
                    val studyVersionBranch = "default"
                    val getStudyHashRequestId = RestClient.getInstance().getHash(deviceToken, licenseId, studyVersionBranch)
                    Log.d(TAG, "HASH active: $getStudyHashRequestId")
                }
            }
        } catch (e: JSONException) {
            returnMeasurementErrorCallback(DVMeasurementError.sdkConfiguration)
        }
    }

    /**
     * A parse failure and an empty "MD5Hash" both leave str empty and end in the configuration
     * error.
     */
    private fun onResultGetStudyHash(result: String?) {
        val str = try {
            JSONObject(result).getString("MD5Hash")
        } catch (e: JSONException) {
            returnMeasurementErrorCallback(DVMeasurementError.sdkConfiguration)
            e.printStackTrace()
            ""
        }
        if (str.isEmpty()) {
            returnMeasurementErrorCallback(DVMeasurementError.sdkConfiguration)
        } else {
            val sharedPref = getSharedPreferences("DVAnura_config", Context.MODE_PRIVATE)
            val hash = sharedPref.getString("config_file_hash", null)
            // A match skips the download; before the first download the stored hash is null and
            // never matches. For example, stored "abc" and received "abc" launch directly, while
            // received "abd" requests the study file, whose reply arrives as code 805.
            if (str == hash) {
                Log.d(TAG, "Hash hasn't been changed hash=$hash")
                launchMeasurementActivity()
            } else {
                val licenseId = configurationData.application.licensing.studyID
                val studyVersionBranch = "default"
                val getStudyFileRequestId = RestClient.getInstance().getStudyFile(deviceToken, licenseId, studyVersionBranch)
                Log.d(TAG, "The hash is: $str, the studyFile is: $getStudyFileRequestId")
            }
        }
    }

    /**
     * decoded and hash start as null and empty, so any parse or Base64 failure leaves them that
     * way and lands in the error branch below.
     */
    private fun onResultGetStudyFile(result: String?) {
        var decoded: ByteArray? = null
        var hash = ""
        try {
            val jsonObject = JSONObject(result)
            val encodedConfig = jsonObject.get("ConfigFile") as String
            hash = jsonObject.getString("MD5Hash")
            try {
                decoded = Base64.decode(encodedConfig, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                returnMeasurementErrorCallback(DVMeasurementError.sdkConfiguration)
                e.printStackTrace()
            }
        } catch (e: JSONException) {
            returnMeasurementErrorCallback(DVMeasurementError.sdkConfiguration)
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            returnMeasurementErrorCallback(DVMeasurementError.sdkConfiguration)
            e.printStackTrace()
        }

        // The bytes are written to disk before being published to the shared constants. If the
        // write fails the method returns, because writeDataToFile has already reported the error.
        decoded?.let {
            if (!writeDataToFile(it)) return
            DVCAnuraConstantObject.studyFileBase64 = it
        }

        if (hash.isEmpty() || decoded == null) {
            returnMeasurementErrorCallback(DVMeasurementError.sdkConfiguration)
        } else {
            // The hash is stored only after the file was decoded and written, so a later matching
            // hash in onResultGetStudyHash can skip the download.
            val sharedPref = getSharedPreferences("DVAnura_config", Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString("config_file_hash", hash)
                commit()
            }
            Log.d(TAG, "Successfully obtained ConfigFile")
            launchMeasurementActivity()
        }
    }

    /**
     * Overwrites config_file.dat in the app's internal files directory. On any exception it
     * deletes the file, reports the configuration error and returns false so the caller stops.
     */
    private fun writeDataToFile(data: ByteArray): Boolean {
        val path = filesDir.absolutePath + File.separator + "config_file.dat"
        try {
            FileOutputStream(path).use { it.write(data) }
            Log.d(TAG, "File has been written to disk")
            return true
        } catch (e: Exception) {
            e.message?.let { Log.e(TAG, it) }
            File(path).delete()
            returnMeasurementErrorCallback(DVMeasurementError.sdkConfiguration)
            return false
        }
    }

    /**
     * The outcome arrives in onActivityResult. The extras are read by key, so the
     * key strings must match the receiving activity.
     */
    private fun launchMeasurementActivity() {
        loading?.visibility = View.GONE
        Intent(this, DVCAnuraMeasurementActivity::class.java).let {
            it.putExtra("cameraId", cameraId)
            it.putExtra("cameraResolution", cameraHD)
            it.putExtra("device_token", deviceToken)
            it.putExtra("initialization_data_key", configurationData)
            // The request code ties the reply to onActivityResult, which maps the measurement
            // result codes to this activity's own result.
            startActivityForResult(it, DVCAnuraConstantObject.MEASUREMENT_ACTIVITY_REQUEST)
        }
    }

    /**
     * Every error path goes through here: hide the spinner if it is showing, then set the error
     * result and finish.
     */
    private fun returnMeasurementErrorCallback(error: DVMeasurementError?) {
        if (loading?.visibility == View.VISIBLE) {
            loading?.visibility = View.GONE
        }
        finishErrorMainActivity(error)
        finish()
    }

    /**
     * Success is reported with its result code and the measurement under "result".
     */
    private fun finishSuccessMainActivity(result: Serializable?) {
        Intent().let {
            it.putExtra("result", result)
            setResult(DVCAnuraConstantObject.FINISH_MAIN_ACTIVITY_SUCCESS_RESULT_CODE, it)
        }
        finish()
    }

    /**
     * Results are chosen by comparing error codes. userCancelled gives RESULT_CANCELED, while any
     * other error, including null, gives the error result code. For example, a null error makes
     * error?.errorCode() null, which is not equal to the cancel code.
     */
    private fun finishErrorMainActivity(error: DVMeasurementError?) {
        Intent().let {
            it.putExtra("error", error)
            if (error?.errorCode() == DVMeasurementError.userCancelled.errorCode()) {
                setResult(Activity.RESULT_CANCELED, it)
            } else {
                setResult(DVCAnuraConstantObject.FINISH_MAIN_ACTIVITY_ERROR_RESULT_CODE, it)
            }
        }
        finish()
    }

    /**
     * Uses the same code-to-handler routing as the listener in connect. On error it relies on
     * returnMeasurementErrorCallback to hide the spinner and finish.
     */
    private fun generateListener() {
        RestClient.getInstance().setListener(object : RestClient.Listener {
            override fun onResult(token: Int, result: String?) {
                when (token) {
                    702 -> onResultLicenseStatus(result)
                    705 -> onResultRegisterLicense(result)
                    805 -> onResultGetStudyFile(result)
                    806 -> onResultGetStudyHash(result)
                }
            }


            override fun onError(errorInfo: AnuraError.NetworkErrorInfo?) {
                Log.d(TAG, "Rest API error: $errorInfo")
                returnMeasurementErrorCallback(DVMeasurementError.sdkConfiguration)
            }
        })
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val CAMERA_BUNDLE_KEY = "CAMERA_BUNDLE_KEY"
        /**
         * The request and onRequestPermissionsResult both use this value, so a permission reply is
         * matched to its own request.
         */
        private const val REQUEST_ID_MULTIPLE_PERMISSIONS = DVCAnuraConstantObject.MY_PERMISSIONS_REQUEST
    }

}
