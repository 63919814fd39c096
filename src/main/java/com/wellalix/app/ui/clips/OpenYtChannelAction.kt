/*
 * Opens a clip's channel through ClipsViewModel.openYtChannel, passing an empty id when channelId
 * is null, together with channelTitle.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

internal class OpenYtChannelAction(private val viewModel: ClipsViewModel) : (ClipItemDto) -> Unit {
    override fun invoke(clip: ClipItemDto) = viewModel.openYtChannel(clip.channelId ?: "", clip.channelTitle)
}
