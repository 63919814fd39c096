/*
 * Takes edited caption text and stores only its first 1,000 characters through writeCaption, so
 * longer pasted text is cut.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class CaptionChange(
    private val captionDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        writeCaption(captionDelegate, it.take(1_000))
    }
}
