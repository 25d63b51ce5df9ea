package data.constants

import com.torrelio.dvcanura.data.initializationData.DVInitializationDataEntity

/**
 * Holds shared constants and process-wide state. Everything lives in the companion object, so it
 * is reached without an instance.
 */
class DVCAnuraConstantObject {

    companion object {

        /** This is the name of the file containing the study configuration. */

        const val FILE_DAT= "mobile20210122.dat"
        const val FACIAL_FEATURES_TRACKER_HIGH_FILE = "Facial Features Tracker - High.cfg"
        const val PREF_NAME = "DVAnura_config"

        /**
         * This stays null until something assigns it, so readers must handle null. As a var on the
         * companion, every caller shares the same value.
         */
        var studyFileBase64: ByteArray? = null

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException, so it
         * must be set before any reader runs.
         */
        lateinit var configurationData: DVInitializationDataEntity

        /**
         * These are storage keys. Changing a string makes values saved under the old key
         * unreachable. DEVICE_TOKEN and KEY_DEVICE_TOKEN are different strings and are not
         * interchangeable.
         */
        const val REST_SERVER_KEY = "rest_server_key"
        const val WS_SERVER_KEY = "ws_server_key"
        const val LICENSE_KEY = "license_key"
        const val FACE_ENGINE_KEY = "face_engine"
        const val KEY_STUDY_HASH = "studyHash"
        const val KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG= "studyFile"
        const val CONFIG_FILE_HASH = "config_file_hash"
        const val CONFIG_FILE_NAME = "config_file.dat"
        const val DEVICE_TOKEN = "device_token"
        const val KEY_DEVICE_TOKEN = "deviceToken"
        const val KEY_DEVICE_REFRESH_TOKEN = "deviceRefreshToken"
        const val KEY_MEASUREMENT_RESULTS = "MeasurementResults"
        const val INITIALIZATION_DATA_KEY = "initialization_data_key"
        const val PARTNER_ID_KEY = "partner_id_key"
        const val STUDY_ID_KEY = "study_id_key"

        /**
         * Both endpoints use the same host and port 443. Only the scheme differs: HTTPS for REST
         * and secure WebSocket for the socket connection.
         */
        const val SAMPLE_REST_URL = "https://api.deepaffex.ai:443"
        const val SAMPLE_WS_URL = "wss://api.deepaffex.ai:443"

        /**
         *  @param MY_PERMISSIONS_REQUEST: key code for the access permission request.
         *  @param MAIN_ACTIVITY_REQUEST: key code for the main activity start for a result of start session.
         *  @param MEASUREMENT_ACTIVITY_REQUEST: key code for the measurement activity start for a result of measurement.
         *  @param FINISH_MAIN_ACTIVITY_SUCCESS_RESULT_CODE: key code for main activity result code when a session succeeds.
         *  @param FINISH_MAIN_ACTIVITY_ERROR_RESULT_CODE: key code for main activity result code when a session error occurs.
         *  @param FINISH_MEASUREMENT_ACTIVITY_SUCCESS_RESULT_CODE: key code for measurement activity result code when a measurement succeeds.
         *  @param FINISH_MEASUREMENT_ACTIVITY_ERROR_RESULT_CODE: key code for measurement activity result code when a measurement error occurs.
         */
        const val MY_PERMISSIONS_REQUEST = 1
        /**
         * Each code is the previous one plus one, giving 1 to 7: requests 1 to 3, main results 4
         * and 5, measurement results 6 and 7. The chain keeps every code distinct, but inserting a
         * constant shifts all later values.
         */
        const val MAIN_ACTIVITY_REQUEST = MY_PERMISSIONS_REQUEST + 1
        const val MEASUREMENT_ACTIVITY_REQUEST = MAIN_ACTIVITY_REQUEST + 1
        const val FINISH_MAIN_ACTIVITY_SUCCESS_RESULT_CODE = MEASUREMENT_ACTIVITY_REQUEST + 1
        const val FINISH_MAIN_ACTIVITY_ERROR_RESULT_CODE = FINISH_MAIN_ACTIVITY_SUCCESS_RESULT_CODE + 1
        const val FINISH_MEASUREMENT_ACTIVITY_SUCCESS_RESULT_CODE = FINISH_MAIN_ACTIVITY_ERROR_RESULT_CODE + 1
        const val FINISH_MEASUREMENT_ACTIVITY_ERROR_RESULT_CODE = FINISH_MEASUREMENT_ACTIVITY_SUCCESS_RESULT_CODE + 1

        /**
         *  @param CAMERA_BUNDLE_KEY: key code for the camera bundle in the input arguments.
         *  @param CAMERA_ID_KEY: key code for the camera id.
         *  @param RESULT_INTENT_KEY: key code for the result string in the main activity result intent.
         *  @param ERROR_INTENT_KEY: key code for the error string in the main activity result intent.
         */
        const val CAMERA_ID_KEY = "cameraId"
        const val CAMERA_RESOLUTION = "cameraResolution"
        const val CAMERA_BUNDLE_KEY = "CAMERA_BUNDLE_KEY"
        const val RESULT_INTENT_KEY = "result"
        const val ERROR_INTENT_KEY = "error"
        const val CONFIGURATION_DATA_INTENT_KEY = "configurationData"

        /**
         *  @param MAIN_ACTIVITY_PROGRESSBAR: component identifier of the main layout progress bar.
         *  @param MEASUREMENT_ACTIVITY_MEASUREMENT_VIEW: component identifier of the measurement layout measurement view.
         *  @param MEASUREMENT_ACTIVITY_CLOSE_BUTTON: component identifier of the measurement layout close button.
         */
        const val MAIN_ACTIVITY_PROGRESSBAR = "pb_progress"
        /**
         * These match Android resource type names used when resolving a resource by name, so they
         * must keep this exact spelling.
         */
        const val LAYOUT_DEFINITION_TYPE = "layout"
        const val ID_DEFINITION_TYPE = "id"
        const val COLOR_DEFINITION_TYPE = "color"
        const val STRING_DEFINITION_TYPE = "string"
        /**
         * These names must match the layout resource file names without the extension.
         */
        const val ACTIVITY_MAIN_LAYOUT = "activity_dvcanura"
        const val ACTIVITY_MEASUREMENT_LAYOUT = "activity_dvcanura_measurement"

        const val MEASUREMENT_ACTIVITY_MEASUREMENT_VIEW = "measurement_view"
        const val MEASUREMENT_ACTIVITY_CLOSE_BUTTON = "iv_close"

        /**
         *  @param LOADING_COLOR_STRING_ID: loading color STRING
         */
        const val LOADING_COLOR_STRING_ID = "LOADING_COLOR"

        /**
         *  @param ERR_MSG_ANALYZER_FAILED_STRING_ID: string resource ID in strings.xml for the analyzer failed.
         *  @param MEASUREMENT_WAITING_RESULT_STRING_ID: string resource ID in strings.xml for the waiting result
         *  @param ERR_SERVER_CONNECTION_STRING_ID: string resource ID in strings.xml for the Server communication error.
         *  @param ERR_MSG_MEASUREMENT_FAILED_STRING_ID: string resource ID in strings.xml for the error message measurement failed.
         *  @param MEASUREMENT_CANCELED_STRING_ID: string resource ID in strings.xml for the measurement canceled.
         *  @param ERR_CONSTRAINT_BRIGHTNESS_STRING_ID: string resource ID in strings.xml for the constraint message for brightness.
         *  @param ERR_CONSTRAINT_DARKNESS_STRING_ID: string resource ID in strings.xml for the constraint message for darkness.
         *  @param ERR_CONSTRAINT_MOVEMENT_STRING_ID: string resource ID in strings.xml for the constraint message for movement.
         *  @param ERR_CONSTRAINT_FPS_STRING_ID: string resource ID in strings.xml for the constraint message for fps.
         *  @param ERR_CONSTRAINT_DISTANCE_STRING_ID: string resource ID in strings.xml for the constraint message for distance.
         *  @param ERR_CONSTRAINT_POSITION_STRING_ID: string resource ID in strings.xml for the constraint message for position.
         *  @param MEASURING_PERFECT_STRING_ID: string resource ID in the prompts for measurement process.
         *  @param MEASURING_COUNTDOWN_STRING_ID: string resource ID in the prompts for measurement countdown.
         *  @param ERR_MSG_SNR_SHORT_STRING_ID: string resource ID in the err msg for low snr.
         */
        const val ERR_MSG_ANALYZER_FAILED_STRING_ID = "ERR_MSG_ANALYZER_FAILED"
        /**
         * Each value is a resource name, so it must equal the name in strings.xml exactly. A typo
         * is not caught at compile time.
         */
        const val MEASUREMENT_WAITING_RESULT_STRING_ID = "MEASUREMENT_WAITING_RESULT"
        const val ERR_SERVER_CONNECTION_STRING_ID = "ERR_SERVER_CONNECTION"
        const val ERR_MSG_MEASUREMENT_FAILED_STRING_ID = "ERR_MSG_MEASUREMENT_FAILED"
        const val MEASUREMENT_CANCELED_STRING_ID = "MEASUREMENT_CANCELED"
        const val ERR_CONSTRAINT_BRIGHTNESS_STRING_ID = "ERR_CONSTRAINT_BRIGHTNESS"
        const val ERR_CONSTRAINT_DARKNESS_STRING_ID = "ERR_CONSTRAINT_DARKNESS"
        const val ERR_CONSTRAINT_MOVEMENT_STRING_ID = "ERR_CONSTRAINT_MOVEMENT"
        const val ERR_CONSTRAINT_FPS_STRING_ID = "ERR_CONSTRAINT_FPS"
        const val ERR_CONSTRAINT_DISTANCE_STRING_ID = "ERR_CONSTRAINT_DISTANCE"
        const val ERR_CONSTRAINT_POSITION_STRING_ID = "ERR_CONSTRAINT_POSITION"
        const val MEASURING_PERFECT_STRING_ID = "MEASURING_PERFECT"
        const val MEASURING_COUNTDOWN_STRING_ID = "MEASURING_COUNTDOWN"
        const val ERR_MSG_SNR_SHORT_STRING_ID = "ERR_MSG_SNR_SHORT"

        /**
         *  @param IMAGE_HEIGHT: Default image height.
         *  @param IMAGE_WIDTH: Default image width.
         */
        const val IMAGE_HEIGHT = 480.0f
        /**
         * These are kept as Float so ratios avoid integer division: 640 / 480 gives 1.333..., a
         * 4:3 frame.
         */
        const val IMAGE_WIDTH = 640.0f

        /**
         *  @param MAIN_ACTIVITY_TAG: Activity tag for the main activity.
         *  @param ANURA_MEASUREMENT_ACTIVITY_TAG: Measurement activity tag for the measurement activity.
         */
        const val MAIN_ACTIVITY_TAG = "MainActivity"
        const val ANURA_MEASUREMENT_ACTIVITY_TAG = "MeasurementActivity"
    }
}
