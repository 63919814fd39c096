/*
 * Sits between an upstream list emitter and a downstream collector, forwarding every list after
 * filtering instead of skipping emissions.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

/** Filters out pwa_update and pwa_canary messages. */
internal class NonPwaMessagesCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<MessageDto>>,
) : kotlinx.coroutines.flow.FlowCollector<List<MessageDto>> {
    /**
     * Type matching ignores case, surviving messages keep their order, and a list emptied by
     * filtering is still emitted.
     */
    override suspend fun emit(value: List<MessageDto>) {
        downstream.emit(
            value.filterNot { msg ->
                msg.type.equals("pwa_update", ignoreCase = true) ||
                    msg.type.equals("pwa_canary", ignoreCase = true)
            },
        )
    }
}
