/*
 * Builds the caption field's change callback, which keeps the field and the draft's caption in
 * step.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

@Suppress("NOTHING_TO_INLINE")
internal inline fun CaptionChangeHandler(
    captionField: MutableState<TextFieldValue>,
    draft: MutableState<VideoEditorDraft>,
): (TextFieldValue) -> Unit = @Suppress("NOTHING_TO_INLINE") { it: TextFieldValue ->
    if (it.text.length <= 500) {
                                    // An edit longer than 500 characters is dropped entirely, so
                                    // neither state changes.
                                    captionField.value = it
                                    draft.value = draft.value.copy(caption = it.text)
                                }
}
