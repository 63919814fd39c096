/*
 * Passes a call-ended event to onRemoteEnded only when its id matches the active call; events for
 * other calls, or with no active call, are dropped.
 */
package com.wellalix.app.call

import com.wellalix.app.data.model.CallDto

import kotlinx.coroutines.flow.FlowCollector

/** [CallManager]'nin arama bitis olaylarini toplayan blok. */
internal class RemoteEndedCollector(private val manager: CallManager) : FlowCollector<CallDto> {
    override suspend fun emit(dto: CallDto) {
        val a = manager._active.value
        if (a != null && a.callId == dto.id) {
            manager.onRemoteEnded(dto)
        }
    }
}
