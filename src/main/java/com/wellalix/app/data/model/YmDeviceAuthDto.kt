/*
 * Serializable holder of codes, a verification URL and timing; absent fields fall back to the
 * defaults below, such as 5 and 300.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class YmDeviceAuthDto(
    val deviceCode: String = "",
    val userCode: String = "",
    val verificationUrl: String = "",
    val intervalSec: Int = 5,
    val expiresInSec: Int = 300,
)
