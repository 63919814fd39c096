/*
 * Turns typing events from other users into short per-chat activity labels in the view model, and
 * each label removes itself after a delay. A per-chat job map holds the pending clear, so a newer
 * event for the same chat cancels the older timer before starting its own. A stop event removes
 * the label at once.
 */
package com.wellalix.app.ui.chats

import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.model.TypingEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Maps typing events of other users to per-chat labels that clear themselves after a while. */
internal class TypingEventCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<TypingEvent> {
    override suspend fun emit(event: TypingEvent) {
        if (event.userId == viewModel._currentUserId.value) return
        // Cancelling first keeps an older timer from removing the label this event is about to
        // set.
        viewModel.typingClearJobs[event.chatId]?.cancel()
        val label = if (event.isTyping) {
            // Activity matching ignores case. Any activity not listed falls back to the plain
            // typing label.
            when {
                event.activity.equals("voice", ignoreCase = true) -> "записывает голосовое…"
                event.activity.equals("video_note", ignoreCase = true) -> "записывает видеосообщение…"
                event.activity.equals("making_video", ignoreCase = true) -> "делает видео…"
                event.activity.equals("drawing", ignoreCase = true) -> "рисует…"
                event.activity.equals("document", ignoreCase = true) ||
                    event.activity.equals("doc", ignoreCase = true) -> "пишет документ…"
                event.activity.equals("audio", ignoreCase = true) ||
                    event.activity.equals("music", ignoreCase = true) -> "правит аудио…"
                event.activity.equals("coding", ignoreCase = true) -> "пишет код…"
                event.activity.equals("searching", ignoreCase = true) -> "ищет…"
                event.activity.equals("thinking", ignoreCase = true) -> "думает…"
                else -> "печатает…"
            }
        } else null
        if (label == null) {
            viewModel._typingLabels.value = viewModel._typingLabels.value - event.chatId
        } else {
            viewModel._typingLabels.value = viewModel._typingLabels.value + (event.chatId to label)
            viewModel.typingClearJobs[event.chatId] = viewModel.viewModelScope.launch {
                // Longer-running activities keep their label visible for longer.
                val hold = when {
                    // The hold is chosen by label prefix. For example, a "drawing" event holds for
                    // 8000 ms, while "voice" holds for 3500 ms.
                    label.startsWith("думает") ||
                        label.startsWith("рисует") ||
                        label.startsWith("пишет документ") ||
                        label.startsWith("делает видео") -> 8000L
                    else -> 3500L
                }
                delay(hold)
                // Removes only this chat's entry, so labels for other chats stay untouched.
                viewModel._typingLabels.value = viewModel._typingLabels.value - event.chatId
            }
        }
    }
}
