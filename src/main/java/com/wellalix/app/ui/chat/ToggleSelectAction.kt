/*
 * Adapts toggleMessageSelect to an (id) callback by binding the shared arm deadline, the
 * selected-id set and the select-mode flag, so callers pass only the message id.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ToggleSelectAction(
    private val selectArmUntilMs: MutableLongState,
    private val selectedIds: MutableState<Set<Long>>,
    private val selectMode: MutableState<Boolean>,
) : (Long) -> Unit {
    override fun invoke(id: Long): Unit {
        toggleMessageSelect(selectArmUntilMs, selectedIds, selectMode, id)
    }
}
