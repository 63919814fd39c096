/*
 * A callable that hides the delete confirmation by setting the shared flag to false.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

internal class CloseDeleteConfirm(
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
