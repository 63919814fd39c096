package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class AttachCaptionLimit(
    private val captionState: MutableState<String>,
) : (String) -> Unit {
    /**
     * Exactly 1000 characters is accepted, because the bound is inclusive.
     */
    override fun invoke(it: String) {
        // Longer input is ignored, keeping the previous caption.
        if (it.length <= 1000) captionState.value = it
    }
}
