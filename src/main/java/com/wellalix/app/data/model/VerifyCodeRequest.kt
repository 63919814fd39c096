/*
 * Holds a serializable verification request: target, type and code, plus optional profile and
 * device details.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out by callers and when decoding.
 */
@Serializable
data class VerifyCodeRequest(
    val target: String, val type: String, val code: String,
    val displayName: String = "", val username: String = "",
    val deviceName: String? = null,
    val deviceModel: String? = null,
    val platform: String? = null,
)
