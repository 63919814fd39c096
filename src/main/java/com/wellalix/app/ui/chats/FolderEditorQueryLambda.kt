/*
 * Setter that copies each new query string unchanged into the shared MutableState.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

internal class FolderEditorQueryLambda(
    private val queryDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { queryDelegate.value = value }
}
