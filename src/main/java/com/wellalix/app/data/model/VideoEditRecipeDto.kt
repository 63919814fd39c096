/*
 * Holds one video edit as serializable data: trim range, crop, overlay text, music and volume
 * settings.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that leaves out fields still decodes into a full recipe.
 */
@Serializable
data class VideoEditRecipeDto(
    val trimStartMs: Long = 0L,
    val trimEndMs: Long? = null,
    val cropAspect: String = "original",
    val cropOffsetX: Float = 0.5f,
    val cropOffsetY: Float = 0.5f,
    val overlayText: String = "",
    val textColor: String = "#FFFFFF",
    val textPosition: String = "bottom",
    val musicId: String? = null,
    val muteOriginal: Boolean = false,
    val musicVolume: Float = 0.6f,
    val originalVolume: Float = 1.0f
)
