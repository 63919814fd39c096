/*
 * Runs the dismiss callback, then passes the share callback whichever clip the shared state holds
 * at that moment.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ClipItemDto

/**
 * Dismisses the sheet, then shares the clip.
 */
internal class ShareAction(
    private val onDismiss: Function0<Unit>,
    private val onShare: Function1<ClipItemDto, Unit>,
    private val item: MutableState<ClipItemDto>,
) : Function0<Unit> {
    override fun invoke() {
        onDismiss()
        onShare(item.value)
    }
}
