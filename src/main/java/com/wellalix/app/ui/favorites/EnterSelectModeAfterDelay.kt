/*
 * Waits 48 ms in the calling coroutine, then passes all the selection-related state it received,
 * plus the item id, on to enterSelectMode.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.FavoriteDto
import kotlinx.coroutines.delay

internal suspend fun enterSelectModeAfterDelay(
    id: Long,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    selectArmUntilMs: MutableLongState,
    selectedForAction: MutableState<FavoriteDto?>,
    showEmoji: MutableState<Boolean>,
    showAttachMenu: MutableState<Boolean>,
) {
    // Brief pause before switching into selection mode with this item.
    delay(48L)
    // If the caller's coroutine is cancelled during the pause, enterSelectMode never runs; id goes
    // last here.
    enterSelectMode(
        selectMode,
        selectedIds,
        selectArmUntilMs,
        selectedForAction,
        showEmoji,
        showAttachMenu,
        id,
    )
}
