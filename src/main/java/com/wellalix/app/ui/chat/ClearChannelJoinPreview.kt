/*
 * Dismisses the channel join preview by clearing both the shown preview and its pending join key.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ChannelPreviewDto

internal class ClearChannelJoinPreview(
    private val channelJoinPreview: MutableState<ChannelPreviewDto?>,
    private val channelJoinKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        channelJoinPreview.value = null
        channelJoinKey.value = null
    }
}
