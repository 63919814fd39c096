/*
 * Hands the current album items, the caption with surrounding whitespace trimmed and the view-once
 * flag to the send callback, reading each state when invoked.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState

private class AlbumCaptionSendAction(
    private val onSend: (List<Uri>, String, Boolean) -> Unit,
    private val items: MutableState<List<Uri>>,
    private val caption: MutableState<String>,
    private val viewOnce: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSend(
            items.value,
            caption.value.trim(),
            viewOnce.value,
        )
    }
}
