/*
 * Writes edited text into the shared name state, keeping at most 40 characters.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

internal class FolderEditorNameLambda(
    private val nameDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { nameDelegate.value = value.take(40) }
}
