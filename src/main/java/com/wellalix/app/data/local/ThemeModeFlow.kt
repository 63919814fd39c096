/*
 * Maps an untyped preferences flow to ThemeMode values, delegating each snapshot's conversion to
 * ThemeModeFlowCollector.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reactive theme mode. */
internal class ThemeModeFlow(
    private val upstream: Flow<Any?>,
) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect { value ->
            val prefs = value as Preferences
            // A fresh collector wraps the same downstream collector for every snapshot.
            ThemeModeFlowCollector(collector).emit(prefs)
        }
    }
}
