/*
 * Gives the SDK's network layer the device token, read anew from the plug-in preferences on every
 * access, so a token stored later is seen at once.
 */
package com.torrelio.dvcanura.utils

import ai.dordevik.anurasdk.network.TokenStore
import data.constants.DVCAnuraConstantObject

/**
 * The device token that DVCAnuraMainActivity saves under "device_token"; empty until a licence
 * registration has stored one.
 */
class SampleTokenStore : TokenStore {
    override val token: String
        get() = SharedPreferencesHelper.getString(DVCAnuraConstantObject.DEVICE_TOKEN)
}
