/*
 * Switches an active call from camera to screen sharing once a media projection result Intent
 * arrives.
 */
package com.wellalix.app.call

import android.content.Intent
import android.util.Log

internal class MediaProjectionResultAction(
    private val activeCall: ActiveCall,
    private val manager: CallManager,
    private val intent: Intent
) {
    suspend fun run() {
        try {
            // Blur is turned off and cleared from the call state before capture starts.
            if (activeCall.blurOn) {
                manager.backgroundBlur?.enabled = false
                manager._active.value = manager._active.value?.copy(blurOn = false)
            }
            // The capturer and the foreground ScreenShareService start in that order, and only
            // then is the state updated to disable local video and mark sharing.
            manager.startScreenCapturer(intent)
            ScreenShareService.start(manager.context)
            // Screen sharing replaces the camera feed
            manager._active.value = manager._active.value?.copy(
                localVideoEnabled = false,
                screenSharing = true
            )
            manager.toast("Демонстрация экрана")
        } catch (e: Exception) {
            Log.e("CallManager", "screen share failed", e)
            manager.toast("Не удалось начать демонстрацию")
            manager.stopScreenShare()
        }
    }
}
