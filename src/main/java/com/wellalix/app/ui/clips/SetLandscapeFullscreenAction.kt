/*
 * Passes the given boolean flag unchanged to ClipsViewModel.setLandscapeFullscreen.
 */
package com.wellalix.app.ui.clips

internal class SetLandscapeFullscreenAction(private val viewModel: ClipsViewModel) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.setLandscapeFullscreen(v)
}
