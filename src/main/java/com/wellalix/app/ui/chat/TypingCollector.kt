/*
 * Tracks the peer's typing or activity state for the open chat. A typing event cancels any pending
 * clear job, publishes the activity and an optional stars quote, may mark the peer softly online,
 * and schedules a timed clear; a stop event clears the same three values at once.
 */
package com.wellalix.app.ui.chat

import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.model.TypingEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TypingCollector(private val viewModel: ChatViewModel) : FlowCollector<TypingEvent> {
    override suspend fun emit(value: TypingEvent) {
        if (value.chatId != viewModel.chatId) return
        // Cancelling first means only the latest event's timer can reset the state.
        viewModel.peerActivityClearJob?.cancel()
        if (value.isTyping) {
            // A blank activity becomes text, which gets the short timeout.
            val activity = value.activity.ifBlank { "text" }
            viewModel._peerActivity.value = activity
            viewModel._typing.value = true
            if (value.starsCharge != null || value.starsFree != null) {
                val charge = value.starsCharge
                // Бесплатно, если списания нет и сервер явно пометил ответ бесплатным либо списание равно нулю.
                val stars = !(charge != null && charge > 0) && (value.starsFree == true || charge == 0)
                viewModel._qubiStarsQuote.value = ChatViewModel.QubiStarsQuote(
                    charge = charge ?: 0,
                    after = value.starsAfter,
                    free = stars,
                )
            }
            // Soft online is skipped for official, support, updates and auth peers, the same peers
            // UserPresenceCollector ignores.
            if (!viewModel._peerIsOfficial.value && !viewModel._peerIsSupport.value &&
                !viewModel._peerIsUpdates.value && !viewModel._peerIsAuth.value
            ) {
                viewModel.markPeerSoftOnline(null)
            }
            viewModel.peerActivityClearJob = viewModel.viewModelScope.launch {
                // Long-running activities such as thinking or drawing stay for 14 s; anything else
                // clears after 3.5 s.
                val ttl = when (activity) {
                    "making_video", "thinking", "coding", "searching", "drawing" -> 14_000L
                    else -> 3_500L
                }
                delay(ttl)
                viewModel._typing.value = false
                viewModel._peerActivity.value = ""
                viewModel._qubiStarsQuote.value = null
            }
        } else {
            viewModel._typing.value = false
            viewModel._peerActivity.value = ""
            viewModel._qubiStarsQuote.value = null
        }
    }
}
