package com.wellalix.app.call

import com.wellalix.app.data.model.CallSdpDto

import kotlinx.coroutines.flow.FlowCollector

/** [CallManager]'nin karsi tarafin SDP'lerini toplayan blok. */
internal class RemoteSdpCollector(private val manager: CallManager) : FlowCollector<CallSdpDto> {
    override suspend fun emit(dto: CallSdpDto) {
        // With no active call the SDP is dropped, not kept for later.
        val a = manager._active.value ?: return
        // Yalnizca su anki arama icin gelen SDP'yi isle.
        if (a.callId != dto.callId) return
        manager.onRemoteCallSdp(dto)
    }
}
