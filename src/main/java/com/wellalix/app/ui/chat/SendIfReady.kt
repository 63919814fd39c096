/*
 * Calls onSend only when recording is false and the text has non-whitespace characters.
 */
package com.wellalix.app.ui.chat

internal class SendIfReady(
    private val recording: Boolean,
    private val text: String,
    private val onSend: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (!recording && text.isNotBlank()) onSend()
    }
}
