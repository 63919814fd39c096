/*
 * Forwards every group-call joined event to the controller's onPeerJoined, without checking which
 * call is active.
 */
package com.wellalix.app.call

import com.wellalix.app.data.ws.GroupCallJoinedEvent

internal class GroupCallJoinedCollector(private val controller: GroupCallController) :
    kotlinx.coroutines.flow.FlowCollector<GroupCallJoinedEvent> {
    override suspend fun emit(event: GroupCallJoinedEvent) {
        controller.onPeerJoined(event)
    }
}
