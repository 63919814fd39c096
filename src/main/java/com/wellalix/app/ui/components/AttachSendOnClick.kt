/*
 * Sends the selection: snapshots the selected URIs as a list, then hands them and the trimmed
 * caption to the park callback, then to the send callback, then dismisses.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class AttachSendOnClick(
    private val onParkSelection: (List<Uri>, String) -> Unit,
    private val onSendUris: (List<Uri>, Boolean, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedState: MutableState<Set<Uri>>,
    private val captionState: MutableState<String>,
    private val tabState: MutableState<AttachTab>,
) : () -> Unit {
    override fun invoke() {
        val uris = selectedState.value.toList()
        onParkSelection(uris, captionState.value.trim())
        // The video flag is true only while the Video tab is selected.
        onSendUris(uris, tabState.value == AttachTab.Video, captionState.value.trim())
        onDismiss()
    }
}
