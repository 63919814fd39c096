/*
 * Applies presence updates for the current peer only, skipping official, support, updates and auth
 * peers. A real update overrides the soft-online state by cancelling its clear job and resetting
 * its deadline.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.ws.UserPresenceEvent
import kotlinx.coroutines.flow.FlowCollector

internal class UserPresenceCollector(private val viewModel: ChatViewModel) : FlowCollector<UserPresenceEvent> {
    override suspend fun emit(value: UserPresenceEvent) {
        if (viewModel._peerUserId.value != null && viewModel._peerUserId.value == value.userId) {
            if (viewModel._peerIsOfficial.value || viewModel._peerIsSupport.value || viewModel._peerIsUpdates.value || viewModel._peerIsAuth.value) return
            viewModel._peerOnline.value = value.isOnline
            // Реальный сигнал из WS имеет приоритет над «мягкой» анимацией активности.
            viewModel.softOnlineClearJob?.cancel()
            viewModel.softOnlineClearJob = null
            // Online pushes the soft-online deadline far ahead; offline resets it to 0.
            viewModel.softOnlineUntilMs = if (value.isOnline) Long.MAX_VALUE / 4 else 0L
            if (value.lastSeen != null) {
                // A null last-seen leaves the stored value; otherwise newerIso merges it with the
                // stored one.
                viewModel._peerLastSeen.value = viewModel.newerIso(viewModel._peerLastSeen.value, value.lastSeen)
            }
        }
    }
}
