/*
 * Serializable request body pairing a required type string with defaulted content and an optional,
 * null-by-default media URL.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateStatusRequest(
    val type: String,
    val content: String = "",
    val mediaUrl: String? = null,
)
