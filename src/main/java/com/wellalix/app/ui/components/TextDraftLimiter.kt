package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

private class TextDraftLimiter(
    private val textDraft: MutableState<String>
) : (String) -> Unit {
    /**
     * Longer input, including pastes, is truncated rather than rejected.
     */
    override fun invoke(text: String) {
        // Draft text is capped at 120 characters
        textDraft.value = text.take(120)
    }
}
