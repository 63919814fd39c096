package com.wellalix.app

import android.content.Context
import com.wellalix.app.call.IncomingCallRingService
import com.wellalix.app.notify.ActiveChatTracker

/**
 * MainActivity's incoming-call notice: in front, the call overlay rings; behind, the ring service
 * shows the call's notification with its full-screen screen.
 */
class IncomingCallNotifier(private val context: Context) {
    fun showIncomingCall(peerUid: Long, peerLabel: String, video: Boolean, callId: Long) {
        if (ActiveChatTracker.appInForeground) return
        val body = if (video) "Входящий видеозвонок" else "Входящий звонок"
        IncomingCallRingService.start(context, callId = callId, title = peerLabel, body = body, isVideo = video)
    }
}
