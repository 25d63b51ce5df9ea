/*
 * Keeps one SharedPreferences handle, opened once from the Application, so code without a Context
 * can read string settings. initialize has to run before the first getString.
 */
package com.torrelio.dvcanura.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import data.constants.DVCAnuraConstantObject

/**
 * Gives the plug-in's preferences ("DVAnura_config") to code that holds no context.
 */
object SharedPreferencesHelper {
    private lateinit var preferences: SharedPreferences

    fun initialize(application: Application) {
        preferences = application.getSharedPreferences(DVCAnuraConstantObject.PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * An absent key yields an empty string instead of null. Calling this before initialize reads
     * the unset lateinit field, which throws UninitializedPropertyAccessException.
     */
    fun getString(key: String): String = preferences.getString(key, null) ?: ""
}
