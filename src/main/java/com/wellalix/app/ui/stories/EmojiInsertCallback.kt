/*
 * Adapts insertEmoji to a (String) -> Unit callback. It holds the four states given at
 * construction and passes them, with each picked emoji string, to insertEmoji.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class EmojiInsertCallback(
    private val emojiTarget: MutableState<String>,
    private val overlayField: MutableState<TextFieldValue>,
    private val draft: MutableState<VideoEditorDraft>,
    private val captionField: MutableState<TextFieldValue>,
) : (String) -> Unit {
    override fun invoke(e: String) = insertEmoji(emojiTarget, overlayField, draft, captionField, e)
}
