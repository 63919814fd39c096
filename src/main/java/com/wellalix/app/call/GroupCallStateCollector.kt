/*
 * Runs on every state emission. A state counts as live unless it is Idle or Ended, and the tracker
 * flag follows that result.
 */
package com.wellalix.app.call

import com.wellalix.app.notify.ActiveCallTracker
import com.wellalix.app.ui.components.VideoNotePlayback
import com.wellalix.app.ui.components.VoicePlayback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Mirrors the controller's call state into side effects: the active-call tracker,
// the signalling socket, local voice/video-note playback and the ongoing-call service.
internal class GroupCallStateCollector(private val controller: GroupCallController) :
    kotlinx.coroutines.flow.FlowCollector<GroupCallUiState> {
    override suspend fun emit(state: GroupCallUiState) {
        val live = state != GroupCallUiState.Idle && state != GroupCallUiState.Ended
        ActiveCallTracker.isGroupLive = live
        if (live) {
            // Presence is enabled and the socket connected with the stored access token on the IO
            // dispatcher. runCatching keeps failures from reaching the scope, and with no token
            // only presence changes.
            controller.scope.launch(Dispatchers.IO) {
                runCatching {
                    controller.wsClient.setPresenceAllowed(true)
                    controller.tokenStorage.getAccessToken()?.let { controller.wsClient.ensureConnected(it) }
                }
            }
            // Voice and video-note playback is cleared again on every live emission, not just the
            // first.
            VoicePlayback.clearAll()
            VideoNotePlayback.clearAll()
            // The ongoing-call service starts only while an active call is set, using that call's
            // video flag.
            controller._active.value?.let {
                OngoingCallService.start(controller.context, "Групповой звонок", it.video)
            }
        } else {
            // Idle or Ended stops the service.
            OngoingCallService.stop(controller.context)
        }
    }
}
