/*
 * Replaces only the draft's text color with the fixed hex string given at construction; every
 * other draft field is copied unchanged.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class ColorPickAction(
    private val hex: String,
    private val draftState: MutableState<VideoEditorDraft>,
) : () -> Unit {
    override fun invoke() {
        setDraft(draftState, draftValue(draftState).copy(textColor = hex))
    }
}
