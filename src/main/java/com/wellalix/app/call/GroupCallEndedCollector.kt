/*
 * Ends the local side of a group call once the server reports that this same call has ended.
 */
package com.wellalix.app.call

import com.wellalix.app.data.ws.GroupCallEndedEvent

internal class GroupCallEndedCollector(private val controller: GroupCallController) :
    kotlinx.coroutines.flow.FlowCollector<GroupCallEndedEvent> {
    override suspend fun emit(event: GroupCallEndedEvent) {
        val current = controller._active.value ?: return
        // Events arriving with no active call, or for another call, are ignored.
        if (current.callId != event.callId) return
        controller.leaveLocal(false)
    }
}
