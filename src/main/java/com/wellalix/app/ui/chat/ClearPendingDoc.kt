/*
 * Zero-argument callback that resets the two Compose states describing a document waiting to be
 * sent; both are written on every call.
 */
package com.wellalix.app.ui.chat

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Resets the pending document and its caption.
 */
internal class ClearPendingDoc(
    private val pendingDocUri: MutableState<Uri?>,
    private val pendingDocCaption: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pendingDocUri.value = null
        pendingDocCaption.value = ""
    }
}
