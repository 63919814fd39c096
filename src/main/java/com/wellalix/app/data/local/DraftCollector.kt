/*
 * Reads the drafts entry from each preferences snapshot it receives and forwards it downstream,
 * emitting null when the key is absent.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class DraftCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences): Unit {
        downstream.emit(value[AppPreferences.DRAFTS])
    }
}
