/*
 * A single-argument function object that passes the given clip to ClipsViewModel.minimizeYtToMini
 * on each call.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

internal class MinimizeYtToMiniAction(private val viewModel: ClipsViewModel) : (ClipItemDto) -> Unit {
    override fun invoke(clip: ClipItemDto) = viewModel.minimizeYtToMini(clip)
}
