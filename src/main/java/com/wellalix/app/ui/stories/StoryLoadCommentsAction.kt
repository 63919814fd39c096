/*
 * Opens the comments panel by setting the shared flag, then asks the view model to load the
 * comments.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class StoryLoadCommentsAction(
    private val viewModel: StoryViewerViewModel,
    private val showComments: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showComments.value = true
        viewModel.loadComments()
    }
}
