/*
 * Handles a favorite toggle by showing an added or removed toast, chosen by the flag; the clip
 * argument is ignored.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.State

import com.wellalix.app.data.model.ClipItemDto

internal class FavoriteToastAction(
    private val viewModel: ClipsViewModel,
    private val state: State<ClipsUiState>,
) : (ClipItemDto, Boolean) -> Unit {
    override fun invoke(_clip: ClipItemDto, fav: Boolean) {
        viewModel.showToast(if (fav) "В избранное" else "Убрано из избранного")
        // The hub is reloaded only while ytMode is "likes", so that list picks up the change.
        if (state.value.ytMode == "likes") {
            viewModel.loadYoutubeHub()
        }
    }
}
