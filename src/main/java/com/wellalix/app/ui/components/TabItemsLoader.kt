/*
 * Loads recent local items for the selected attachment tab, choosing a loader per tab and
 * returning an empty list for any other tab.
 */
package com.wellalix.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loadTabItems(
    context: Context,
    tabDelegate: MutableState<AttachTab>,
): List<LocalMediaItem> {
    // The state is read once, so the loader chosen stays fixed even if the tab changes during the
    // load.
    val activeTab = tabDelegate.value
    return when (activeTab) {
        AttachTab.Video -> {
            loadRecentMedia(context, 90, true)
        }
        AttachTab.Gallery -> {
            loadRecentMedia(context, 90, false)
        }
        AttachTab.Music -> {
            loadRecentAudio(context, 80)
        }
        AttachTab.File -> {
            loadRecentDocs(context, 80)
        }
        else -> {
            emptyList<LocalMediaItem>()
        }
    }
}
