/*
 * Holds editable video-story settings with their defaults and converts them into a
 * VideoEditRecipeDto for a clip of a known length.
 */
package com.wellalix.app.ui.stories

import com.wellalix.app.data.model.VideoEditRecipeDto

internal data class VideoEditorDraft(
    val caption: String = "",
    val trimStartMs: Long = 0L,
    val trimEndMs: Long? = null,
    val cropAspect: String = "9:16",
    val cropOffsetX: Float = 0.5f,
    val cropOffsetY: Float = 0.5f,
    val overlayText: String = "",
    val textColor: String = "#FFFFFF",
    val textPosition: String = "bottom",
    val musicId: String? = null,
    val muteOriginal: Boolean = false,
    val musicVolume: Float = 0.6f,
    val originalVolume: Float = 1f,
) {
    fun toRecipe(durationMs: Long): VideoEditRecipeDto {
        // The end is capped at durationMs and must come after the start. If it fails either rule,
        // the whole length is used, or null when durationMs is not positive. For example, start
        // 2000 and length 6000: an end of 9000 gives 6000, and an end of 1500 also gives 6000.
        val end = trimEndMs?.coerceAtMost(durationMs)?.takeIf { it > trimStartMs }
            ?: durationMs.takeIf { it > 0L }
        return VideoEditRecipeDto(
            trimStartMs = trimStartMs.coerceAtLeast(0L),
            trimEndMs = end,
            cropAspect = cropAspect,
            cropOffsetX = cropOffsetX,
            cropOffsetY = cropOffsetY,
            overlayText = overlayText.trim().take(80),
            textColor = textColor,
            textPosition = textPosition,
            musicId = musicId,
            muteOriginal = muteOriginal,
            musicVolume = musicVolume,
            originalVolume = originalVolume,
        )
    }
}
