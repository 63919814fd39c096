/*
 * Exposes an untyped preferences flow as a flow of archived chat id sets by wrapping each
 * downstream collector in ArchivedChatIdsCollector.
 */
package com.wellalix.app.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class ArchivedChatIdsFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Any?>,
) : kotlinx.coroutines.flow.Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        upstream.collect(ArchivedChatIdsCollector(collector))
    }
}
