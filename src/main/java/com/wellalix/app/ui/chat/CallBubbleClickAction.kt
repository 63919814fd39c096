/*
 * Calls back from a call bubble, passing the other party's id, derived from the current user's id,
 * and whether the call was video.
 */
package com.wellalix.app.ui.chat

internal class CallBubbleClickAction(
    private val onCallBubbleClick: ((Long, Boolean) -> Unit)?,
    private val callInfo: CallMessageInfo,
    private val currentUserId: Long,
) : () -> Unit {
    override fun invoke() {
        onCallBubbleClick?.invoke(callInfo.peerId(currentUserId), callInfo.isVideo)
    }
}
