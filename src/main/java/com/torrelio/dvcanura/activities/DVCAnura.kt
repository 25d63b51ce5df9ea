package com.torrelio.dvcanura.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.torrelio.dvcanura.data.error.DVMeasurementError
import com.google.gson.Gson
import data.constants.DVCAnuraConstantObject
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray

/**
 * Interface for Anura SDK javascript plugin functionalities.
 *
 */
class DVCAnura
    : CordovaPlugin() {

    /**
     * Callback context from cordova js
     */
    private var callbackContext: CallbackContext? = null


  /**
   * Executes javascript bridging methods.
   *
   * @param action          Action to execute.
   * @param args            Data which must be included to run various methods.
   * @param callbackContext Callback Context.
   * @return Returns true if method was executed.
   */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        // Without an attached activity the action is reported as unhandled, so Cordova rejects the
        // call.
        val currentActivity: AppCompatActivity = this.cordova.activity ?: return false

     // Application context
     val context = currentActivity.applicationContext

     // Anura actions
     return when (action) {
         ACTION_OPEN_VIEW -> {
             // Runs on the UI thread and returns true at once; the JavaScript side is answered
             // later from onActivityResult.
             currentActivity.runOnUiThread { this.openAnuraView(context, currentActivity, args, callbackContext) }
             true
         }
         ACTION_CLOSE_VIEW -> {
             currentActivity.runOnUiThread { this.closeAnuraView(context, currentActivity, args, callbackContext) }
             true
         }
         else -> false
     }
 }

 /**
  * Opens Anura Sdk Measurement view.
  *
  * @param context          Application context.
  * @param activity         Current activity.
  * @param args             Data which must be included to run method.
  * @param pCallbackContext Callback context
  */
 private fun openAnuraView(context: Context, activity: Activity, args: JSONArray, pCallbackContext: CallbackContext) {
        // Only the latest open call is kept. A second openView before a result arrives replaces
        // it, and the first caller gets no reply.
        this.callbackContext = pCallbackContext
        val configurationData = args.optString(0, null)
            ?: return pCallbackContext.error(DVMeasurementError.initialization.errorCode())
     // Setup an intent for spawning the main activity
     val intent = Intent(context, DVCAnuraMainActivity::class.java)
     intent.putExtra("configurationData", configurationData)

  // The request code is not checked when the result comes back; onActivityResult branches on the
  // result code alone.
  this.cordova.startActivityForResult(this, intent, DVCAnuraConstantObject.MAIN_ACTIVITY_REQUEST)

 }

 /**
  * Closes Anura Sdk Measurement view.
  *
  * @param context         Application context.
  * @param activity        Current activity.
  * @param callbackContext Callback context
  */
 private fun closeAnuraView(context: Context, activity: Activity, args: JSONArray, callbackContext: CallbackContext) {
     // finishAffinity closes every activity in this task, including the Cordova host, not only the
     // measurement view.
     activity.finishAffinity()
     callbackContext.success()
 }

 /**
  * Handles result from Anura Soft biometrics view.
  *
  * @param requestCode Request code for Activity.
  * @param resultCode  Result code of Activity.
  * @param intent      Intent which contains data.
  */
 override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
     super.onActivityResult(requestCode, resultCode, intent)
     when (resultCode) {
         // RESULT_CANCELED also covers back navigation. Result codes other than these three leave
         // the callback unanswered.
         Activity.RESULT_CANCELED -> {
             this.callbackContext?.error(DVMeasurementError.userCancelled.errorCode())
         }
         // Success measurements
         DVCAnuraConstantObject.FINISH_MAIN_ACTIVITY_SUCCESS_RESULT_CODE -> {
             val gson = Gson()
             // A missing extra is serialized by Gson as the string "null".
             this.callbackContext?.success(gson.toJson(intent?.getSerializableExtra("result")))
         }
         // Error measurements
         DVCAnuraConstantObject.FINISH_MAIN_ACTIVITY_ERROR_RESULT_CODE -> {
             val result = intent?.getSerializableExtra("error")
             this.callbackContext?.error((result as? DVMeasurementError)?.errorCode())
         }
     }
 }


    companion object {

        /**
         * Key word to open Anura Soft Biometrics View.
         */
        private const val ACTION_OPEN_VIEW = "openView"

        /**
         * Key word to close Anura Soft Biometrics View.
         */
        private const val ACTION_CLOSE_VIEW = "closeView"
    }
}
