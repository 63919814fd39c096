/*
 * Serializable payload with a video id, and a service that defaults to "youtube" when omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ClipToStatusRequest(
    val videoId: String,
    val service: String = "youtube",
    val caption: String = "",
    val title: String = "",
    val edit: VideoEditRecipeDto? = null,
)
