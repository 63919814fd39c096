/*
 * Wraps the view model's like toggle as a plain zero-argument callback.
 */
package com.wellalix.app.ui.stories

internal class StoryLikeAction(
    private val viewModel: StoryViewerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleLike()
    }
}
