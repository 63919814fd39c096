/*
 * Tap handler that takes an offset and either opens a gift preview by setting a shared flag or
 * falls back to the current tap lambda.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class TapGiftPreviewHandler(
    private val selectionMode: Boolean,
    private val giftInfo: GiftMessageParser.GiftInfo?,
    private val latestTap: State<() -> Unit>,
    private val showGiftPreview: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // In selection mode every tap goes to the tap lambda, even on a gift message.
        if (selectionMode) { latestTap.value(); return }
        // Setting the flag is the only effect on this path; this handler never sets it back to
        // false.
        if (giftInfo != null) showGiftPreview.value = true
        else latestTap.value()
    }
}
