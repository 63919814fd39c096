/*
 * Closes the description panel by clearing its flag, then passes the clip to the channel-opening
 * callback, in that order.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ClipItemDto

internal class ClipPlayerDescChannelAction(
    private val onOpenChannel: (ClipItemDto) -> Unit,
    private val showDesc: MutableState<Boolean>,
) : (ClipItemDto) -> Unit {
    override fun invoke(c: ClipItemDto) {
        showDesc.value = false
        onOpenChannel(c)
    }
}
