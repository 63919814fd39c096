/*
 * Runs the dismiss callback, then passes the channel callback whichever clip the shared state
 * holds at click time.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ClipItemDto

/**
 * Dismisses the sheet, then opens the clip's channel.
 */
internal class ChannelClickAction(
    private val onDismiss: Function0<Unit>,
    private val onChannel: Function1<ClipItemDto, Unit>,
    private val item: MutableState<ClipItemDto>,
) : Function0<Unit> {
    override fun invoke() {
        onDismiss()
        onChannel(item.value)
    }
}
