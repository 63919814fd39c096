/*
 * Starts editing the one selected message: it copies the message's id and body into the edit
 * state, clears any earlier error, opens the edit dialog and then leaves selection mode through
 * exitSelectMode.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.ui.favorites.exitSelectMode
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto

internal class ChatScreenEditSelectedAction(
    private val singleSelected: MessageDto?,
    private val editingMessageIdDelegate: MutableState<Long?>,
    private val editTextDelegate: MutableState<String>,
    private val actionErrorDelegate: MutableState<String>,
    private val showEditDialogDelegate: MutableState<Boolean>,
    private val selectModeDelegate: MutableState<Boolean>,
    private val selectedIdsDelegate: MutableState<Set<Long>>,
    private val selectArmUntilMsDelegate: MutableLongState
) : Function0<Unit> {
    override fun invoke() {
        // singleSelected must be non-null by the time this runs; it is fixed at construction, and
        // a null here throws NullPointerException before any state changes.
        editingMessageIdDelegate.value = singleSelected!!.id
        editTextDelegate.value = singleSelected.body
        actionErrorDelegate.value = ""
        showEditDialogDelegate.value = true
        exitSelectMode(selectModeDelegate, selectedIdsDelegate, selectArmUntilMsDelegate)
    }
}
