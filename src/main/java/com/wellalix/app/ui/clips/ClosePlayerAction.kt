/*
 * A no-argument function object that forwards each call to ClipsViewModel.closePlayer.
 */
package com.wellalix.app.ui.clips

internal class ClosePlayerAction(private val viewModel: ClipsViewModel) : () -> Unit {
    override fun invoke() = viewModel.closePlayer()
}
