/*
 * Serializable broadcast payload; segment is "all" unless set.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModBroadcastRequest(
    val text: String,
    val segment: String = "all"
)
