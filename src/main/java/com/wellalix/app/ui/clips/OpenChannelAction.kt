/*
 * Calls onOpenChannel with the clip only when its channelId is neither null nor blank; otherwise
 * invoking does nothing.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

internal class OpenChannelAction(private val cur: ClipItemDto, private val onOpenChannel: (ClipItemDto) -> Unit) : () -> Unit {
    override fun invoke() {
        if (!cur.channelId.isNullOrBlank()) onOpenChannel(cur)
    }
}
