/*
 * Sends the weather card JSON to the chat and closes the sheet, but only once a non-blank card
 * exists.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class WeatherToolSheetSendAction(
    private val onSendCard: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val cardJson: MutableState<String?>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val card = cardJson.value
        // Null and blank cards are treated alike: an error is shown and the sheet stays open.
        if (card.isNullOrBlank()) {
            error.value = "Сначала узнайте погоду"
        } else {
            onSendCard(card)
            onDismiss()
        }
    }
}
