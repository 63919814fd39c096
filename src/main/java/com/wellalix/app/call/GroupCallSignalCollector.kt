package com.wellalix.app.call

internal class GroupCallSignalCollector(private val controller: GroupCallController) :
    kotlinx.coroutines.flow.FlowCollector<com.wellalix.app.data.model.GroupCallSignalDto> {
    override suspend fun emit(dto: com.wellalix.app.data.model.GroupCallSignalDto) {
        // Signals are dropped when no call is active or when they belong to another call.
        val current = controller._active.value ?: return
        if (current.callId != dto.callId) return
        controller.handleRemoteSignal(dto)
    }
}
