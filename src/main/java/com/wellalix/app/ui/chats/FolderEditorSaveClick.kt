/*
 * Handles the save click: if the name is not blank and no save is running, it marks saving and
 * passes the trimmed name and selected ids on.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

internal class FolderEditorSaveClick(
    private val onSave: Function2<String, List<Long>, Unit>,
    private val nameDelegate: MutableState<String>,
    private val savingDelegate: MutableState<Boolean>,
    private val selectedDelegate: MutableState<Set<Long>>
) : Function0<Unit> {
    override fun invoke() {
        if (!nameDelegate.value.isBlank() && !savingDelegate.value) {
            // Setting the flag first makes a repeated tap a no-op.
            savingDelegate.value = true
            onSave.invoke(nameDelegate.value.trim().toString(), selectedDelegate.value.toList())
        }
    }
}
