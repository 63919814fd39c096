/*
 * Merges user presence events into the view model's chat list. Every chat containing the event's
 * user gets that member's online flag replaced and its last-seen value kept at the later of the
 * two timestamps. Chats without that user stay as they were.
 */
package com.wellalix.app.ui.chats

import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.ws.UserPresenceEvent
import com.wellalix.app.ui.util.QchatTime
import kotlinx.coroutines.flow.FlowCollector

/** Applies presence events to the members of every chat in the list. */
internal class PresenceCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<UserPresenceEvent> {
    override suspend fun emit(event: UserPresenceEvent) {
        // Builds the whole new list and assigns it in one step, so observers see a single update
        // per event.
        viewModel._chats.value = viewModel._chats.value.map { chat ->
            if (chat.members.any { it.id == event.userId }) {
                chat.copy(
                    members = chat.members.map { m ->
                        if (m.id != event.userId) m
                        else {
                            // Keep the newer of the stored and the event's last_seen; a blank event value
                            // never overrides the stored one.
                            val mergedLs = when {
                                event.lastSeen.isNullOrBlank() -> m.lastSeen
                                m.lastSeen.isNullOrBlank() -> event.lastSeen
                                else -> {
                                    val prev = QchatTime.parseInstant(m.lastSeen)
                                    val cand = QchatTime.parseInstant(event.lastSeen)
                                    // If one timestamp fails to parse, the parseable one wins. For
                                    // example, an unparseable stored value and a valid event value
                                    // keep the event's. Equal instants keep the stored value.
                                    when {
                                        prev == null -> event.lastSeen
                                        cand == null -> m.lastSeen
                                        cand.isAfter(prev) -> event.lastSeen
                                        else -> m.lastSeen
                                    }
                                }
                            }
                            // The online flag always comes from the event, whichever last-seen
                            // value won.
                            m.copy(
                                isOnline = event.isOnline,
                                lastSeen = mergedLs,
                            )
                        }
                    },
                )
            } else chat
        }
    }
}
