/*
 * A no-argument function object that forwards each call to ClipsViewModel.loadMoreYoutube.
 */
package com.wellalix.app.ui.clips

internal class LoadMoreYoutubeAction(private val viewModel: ClipsViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMoreYoutube()
}
