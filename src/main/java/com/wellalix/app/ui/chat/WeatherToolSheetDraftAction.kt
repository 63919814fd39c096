/*
 * Inserts the weather draft only if one exists, then closes the sheet whether or not anything was
 * inserted.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class WeatherToolSheetDraftAction(
    private val onInsertDraft: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val draftText: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        draftText.value?.let(onInsertDraft)
        onDismiss()
    }
}
