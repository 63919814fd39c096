package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Closes the wiki dialog by clearing its [ChatViewModel.WikiResult] state.
 */
internal class ClearWikiDialog(
    private val wikiDialog: MutableState<ChatViewModel.WikiResult?>,
) : () -> Unit {
    /**
     * A null value is what marks the dialog as closed.
     */
    override fun invoke() {
        wikiDialog.value = null
    }
}
