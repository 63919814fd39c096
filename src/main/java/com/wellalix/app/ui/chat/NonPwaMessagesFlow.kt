/*
 * Wraps a message-list flow so that each collection runs the source through
 * NonPwaMessagesCollector.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

/** Filters out pwa_update and pwa_canary messages. */
internal class NonPwaMessagesFlow(
    private val source: kotlinx.coroutines.flow.Flow<List<MessageDto>>,
) : kotlinx.coroutines.flow.Flow<List<MessageDto>> {
    /**
     * The filter applies per emission during collection, and every collect restarts the source.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<MessageDto>>) {
        source.collect(NonPwaMessagesCollector(collector))
    }
}
