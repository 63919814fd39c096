/*
 * Only raises the confirmation flag; DeleteChatAction later lowers it and deletes.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

internal class ShowDeleteConfirmAction(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showDeleteConfirm.value = true
    }
}
