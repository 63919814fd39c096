/*
 * Serializable payload pairing a required status string with an optional code that defaults to
 * null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QpayStatusSyncRequest(
    val status: String,
    val code: String? = null,
)
