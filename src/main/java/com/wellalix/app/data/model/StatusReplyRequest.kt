/*
 * Wraps a single message string in a kotlinx.serialization class for encoding.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusReplyRequest(
    val message: String,
)
