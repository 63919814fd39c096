/*
 * Marks a status id as viewed by adding it to the stored string set, which is capped at 600 ids.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.addViewedStatusId(id: Long) {
    val current = (get(AppPreferences.VIEWED_STATUS_IDS) ?: emptySet())
        .toMutableSet()
    // If the id is already present, the size does not change.
    current += id.toString()
    // For example, 601 ids after the add removes the first id in the set's iteration order.
    if (current.size > 600) {
        // Drop the oldest entries so at most 600 ids remain.
        val drop = current.take(current.size - 600).toSet()
        current.removeAll(drop)
    }
    set(AppPreferences.VIEWED_STATUS_IDS, current)
}
