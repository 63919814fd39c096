/*
 * Serializable request body pairing a token with a platform string that defaults to "android".
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokenRequest(val token: String, val platform: String = "android")
