/*
 * A no-argument function object that forwards each call to ClipsViewModel.cycleYtPlaybackRate.
 */
package com.wellalix.app.ui.clips

internal class CycleYtPlaybackRateAction(private val viewModel: ClipsViewModel) : () -> Unit {
    override fun invoke() = viewModel.cycleYtPlaybackRate()
}
