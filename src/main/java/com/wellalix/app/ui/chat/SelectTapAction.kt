/*
 * Serves as an (id) callback that toggles one message in the multi-selection, or starts selection
 * with that id when select mode is off. Select mode ends by itself once the last id is removed.
 */
package com.wellalix.app.ui.chat

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.MessageDto

internal class SelectTapAction(
    private val selectMode: MutableState<Boolean>,
    private val selectArmUntilMs: MutableLongState,
    private val selectedIds: MutableState<Set<Long>>,
    private val selectedForAction: MutableState<MessageDto?>,
    private val showEmoji: MutableState<Boolean>,
    private val showAttachMenu: MutableState<Boolean>,
) : (Long) -> Unit {
    override fun invoke(id: Long): Unit {
        if (isSelectMode(selectMode)) {
            // Ignore taps until the selection arm delay has passed.
            if (SystemClock.elapsedRealtime() >= readSelectArmUntilMs(selectArmUntilMs)) {
                // Example: with {5, 7} selected, tapping 7 gives {5} and tapping 9 gives {5, 9}.
                // The set is read several times but written only once.
                writeSelectedIds(
                    selectedIds,
                    if (readSelectedIds(selectedIds).contains(id)) readSelectedIds(selectedIds) - id else readSelectedIds(selectedIds) + id,
                )
                // Checked after the write, so a tap that empties the set, such as {5} then tapping
                // 5, turns select mode off.
                if (readSelectedIds(selectedIds).isEmpty()) writeSelectMode(selectMode, false)
            }
        } else {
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
    }
}
