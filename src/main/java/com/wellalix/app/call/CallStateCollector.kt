package com.wellalix.app.call

import com.wellalix.app.notify.ActiveCallTracker
import com.wellalix.app.ui.components.VideoNotePlayback
import com.wellalix.app.ui.components.VoicePlayback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** [CallManager]'nin `_uiState` akisini toplayan blok. */
internal class CallStateCollector(private val manager: CallManager) : FlowCollector<CallUiState> {
    /**
     * Every emission runs all steps below. Only Idle and Ended count as not live, so every other
     * state is treated as an ongoing call.
     */
    override suspend fun emit(st: CallUiState) {
        // Canli 1:1 arama durumunu ActiveCallTracker'a yansit.
        val live = st != CallUiState.Idle && st != CallUiState.Ended
        ActiveCallTracker.isOneToOneLive = live
        // Arama canliyken presence'a izin ver ve WS baglantisini sagla; IO'da calisir.
        if (live) {
            manager.scope.launch(Dispatchers.IO) {
                runCatching {
                    manager.wsClient.setPresenceAllowed(true)
                    manager.tokenStorage.getAccessToken()?.let { manager.wsClient.ensureConnected(it) }
                }
            }
        }
        // Arama canliyken tum sesli not / video notu oynatimlarini durdur.
        if (live) {
            VoicePlayback.clearAll()
            VideoNotePlayback.clearAll()
        }
        if (live) {
            val a = manager._active.value
            // The service starts only when an active call exists and the state is Active,
            // Connecting or Outgoing. Other live states leave the service as it is.
            if (a != null && (st == CallUiState.Active || st == CallUiState.Connecting || st == CallUiState.Outgoing)) {
                OngoingCallService.start(manager.context, a.peerName, a.video)
            }
        } else {
            // Any non-live state stops the service, even if it was never started.
            OngoingCallService.stop(manager.context)
        }
    }
}
