/*
 * A no-argument function object that forwards each call to ClipsViewModel.toggleMute.
 */
package com.wellalix.app.ui.clips

internal class ToggleMuteAction(private val viewModel: ClipsViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleMute()
}
