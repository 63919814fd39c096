/*
 * A composable attach button that shows a spinner while uploading and an attach icon otherwise.
 * Clicks go to the given callback.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.wellalix.app.ui.theme.brandAccent

/** Biriktirish tugmasi: yuklash yoki yozib olish paytida o‘chiriladi. */
internal class PhotoButton(
    private val uploading: Boolean,
    private val recording: Boolean,
    private val onPhoto: () -> Unit,
) {
    /** Yuklanayotganda progress, aks holda biriktirish ikonkasi. */
    @Composable
    fun Content() {
        // The button is enabled only when neither uploading nor recording is set, so onPhoto
        // cannot fire during an upload or a recording.
        IconButton(
            onClick = onPhoto,
            modifier = Modifier.size(40.dp),
            enabled = !uploading && !recording,
        ) {
            // The spinner is 20dp with a 2dp stroke, and the icon is 22dp. Both sit inside the
            // 40dp button and both use the brand accent colour.
            if (uploading) CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = brandAccent,
                strokeWidth = 2.dp,
            ) else Icon(
                Icons.Default.AttachFile,
                contentDescription = "Вложение",
                modifier = Modifier.size(22.dp),
                tint = brandAccent,
            )
        }
    }
}
