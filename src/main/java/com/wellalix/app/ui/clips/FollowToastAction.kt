/*
 * Handles a follow toggle by showing a saved or removed toast, chosen by the flag; the clip
 * argument is ignored.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.State

import com.wellalix.app.data.model.ClipItemDto

internal class FollowToastAction(
    private val viewModel: ClipsViewModel,
    private val state: State<ClipsUiState>,
) : (ClipItemDto, Boolean) -> Unit {
    override fun invoke(_clip: ClipItemDto, follow: Boolean) {
        viewModel.showToast(if (follow) "Подписка сохранена в Qchat" else "Подписка снята")
        // The hub is reloaded only while ytMode is "following", so that list picks up the change.
        if (state.value.ytMode == "following") {
            viewModel.loadYoutubeHub()
        }
    }
}
