/*
 * Exposes an untyped preferences flow as a flow of ChatAppearancePrefs by wrapping each downstream
 * collector in ChatAppearanceCollector.
 */
package com.wellalix.app.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class ChatAppearanceFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Any?>,
) : kotlinx.coroutines.flow.Flow<ChatAppearancePrefs> {
    override suspend fun collect(collector: FlowCollector<ChatAppearancePrefs>) {
        upstream.collect(ChatAppearanceCollector(collector))
    }
}
