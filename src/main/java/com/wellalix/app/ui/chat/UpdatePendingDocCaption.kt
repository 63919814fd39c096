package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Stores the edited caption of the pending document.
 */
internal class UpdatePendingDocCaption(
    private val pendingDocCaption: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        // Stored untrimmed; trimming happens only when the upload starts.
        pendingDocCaption.value = newValue
    }
}
