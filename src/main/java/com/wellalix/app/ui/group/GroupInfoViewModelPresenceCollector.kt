/*
 * Applies presence events to the members of a private chat held in the view model by storing a
 * copied chat in which the matching member takes the event's online flag and the newer lastSeen.
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.ws.UserPresenceEvent
import kotlinx.coroutines.flow.FlowCollector

internal class GroupInfoViewModelPresenceCollector(
    private val viewModel: GroupInfoViewModel
) : FlowCollector<UserPresenceEvent> {
    override suspend fun emit(event: UserPresenceEvent) {
        val c = viewModel._chat.value ?: return
        if (c.type != "private") return
        // Returning early for non-members means no new chat value is stored.
        if (c.members.none { it.id == event.userId }) return
        viewModel._chat.value = c.copy(
            members = c.members.map { m ->
                if (m.id == event.userId) {
                    // If newerIso gives null, the member keeps its existing lastSeen.
                    val ls = viewModel.newerIso(m.lastSeen, event.lastSeen) ?: m.lastSeen
                    m.copy(isOnline = event.isOnline, lastSeen = ls)
                } else {
                    m
                }
            }
        )
    }
}
