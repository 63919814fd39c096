/*
 * Accepts caption edits of up to 500 characters; longer text is dropped and the previous caption
 * stays.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class ClipStatusCaptionChangeAction(
    private val caption: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (text.length <= 500) caption.value = text
    }
}
