/*
 * Sends the found place as a chat message, a symbol and label line followed by the embed URL, then
 * closes the sheet.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class PlaceToolSheetSendAction(
    private val onSendText: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val embedUrl: MutableState<String>,
    private val error: MutableState<String>,
    private val label: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Without an embed URL nothing is sent, and the sheet stays open showing an error.
        if (embedUrl.value.isBlank()) {
            error.value = "Сначала найдите место"
            return
        }
        onSendText("\uD83D\uDCCD ${label.value}\n${embedUrl.value}")
        onDismiss()
    }
}
