/*
 * A single-argument function object that passes the given clip to ClipsViewModel.openToStatus on
 * each call.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

internal class OpenToStatusAction(private val viewModel: ClipsViewModel) : (ClipItemDto) -> Unit {
    override fun invoke(clip: ClipItemDto) = viewModel.openToStatus(clip)
}
