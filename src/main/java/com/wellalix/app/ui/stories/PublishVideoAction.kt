/*
 * Publish action that reads the draft and duration state when it is invoked, not when it is built.
 * It passes the draft's caption and its recipe for that duration to onPublish.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.VideoEditRecipeDto

internal class PublishVideoAction(
    private val onPublish: (String, VideoEditRecipeDto) -> Unit,
    private val draft: MutableState<VideoEditorDraft>,
    private val durationMs: MutableState<Long>,
) : () -> Unit {
    override fun invoke() = onPublish(
        getDraft(draft).caption,
        getDraft(draft).toRecipe(getDurationMs(durationMs)),
    )
}
