/*
 * Forwards every incoming call offer, unfiltered, to handleIncomingOfferGate; nothing here checks
 * it against the active call.
 */
package com.wellalix.app.call

import com.wellalix.app.data.model.CallDto

import kotlinx.coroutines.flow.FlowCollector

/** [CallManager]'nin gelen arama tekliflerini toplayan blok. */
internal class IncomingOfferCollector(private val manager: CallManager) : FlowCollector<CallDto> {
    override suspend fun emit(dto: CallDto) {
        manager.handleIncomingOfferGate(dto)
    }
}
