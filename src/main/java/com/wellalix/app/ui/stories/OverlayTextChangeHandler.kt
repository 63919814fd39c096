/*
 * Builds the overlay text field's change callback, which keeps the field and the draft's
 * overlayText in step.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

@Suppress("NOTHING_TO_INLINE")
internal inline fun OverlayTextChangeHandler(
    overlayField: MutableState<TextFieldValue>,
    draft: MutableState<VideoEditorDraft>,
): (TextFieldValue) -> Unit = @Suppress("NOTHING_TO_INLINE") { it: TextFieldValue ->
    if (it.text.length <= 80) {
                                    // An edit longer than 80 characters is dropped entirely, so
                                    // neither state changes.
                                    overlayField.value = it
                                    draft.value = draft.value.copy(overlayText = it.text)
                                }
}
