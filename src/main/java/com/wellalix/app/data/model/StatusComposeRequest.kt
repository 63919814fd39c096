/*
 * Serializable request pairing a media URL with a caption and an edit recipe, both of which have
 * defaults.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusComposeRequest(
    val mediaUrl: String,
    val caption: String = "",
    val edit: VideoEditRecipeDto = VideoEditRecipeDto(),
)
