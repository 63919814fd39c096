/*
 * Draws two icon buttons whose clicks only change flags owned by the caller. One sets
 * showAttachMenu to true, and the other toggles showEmoji. The caller reads these flags to display
 * the attachment menu and the emoji panel, and it also supplies the busy and uploading states that
 * disable the buttons.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.wellalix.app.ui.theme.brandAccent

@Composable
internal fun FavoritesActionButtons(
    keyboardController: SoftwareKeyboardController?,
    busy: State<Boolean>,
    uploading: MutableState<Boolean>,
    showAttachMenu: MutableState<Boolean>,
    showEmoji: MutableState<Boolean>,
) {
    // Attaching is blocked while busy and during an upload, so a second attachment cannot start
    // before the first finishes.
    val canEdit = !busy.value && !uploading.value
    IconButton(
        onClick = { showAttachMenu.value = true },
        modifier = Modifier.size(40.dp),
        enabled = canEdit,
    ) {
        // While uploading, a 20 dp spinner replaces the attach icon and shows upload progress.
        if (uploading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = brandAccent,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                Icons.Default.AttachFile,
                contentDescription = "Вложение",
                modifier = Modifier.size(22.dp),
                tint = brandAccent,
            )
        }
    }

    // Hides the soft keyboard only when the emoji panel opens, so the keyboard and panel don't
    // stack. Unlike attach, this button stays enabled during uploads.
    IconButton(
        onClick = {
            showEmoji.value = !showEmoji.value
            if (showEmoji.value) keyboardController?.hide()
        },
        modifier = Modifier.size(40.dp),
        enabled = !busy.value,
    ) {
        // Accent tint marks the emoji panel as open.
        Icon(
            Icons.Default.EmojiEmotions,
            contentDescription = "Эмодзи",
            modifier = Modifier.size(22.dp),
            tint = if (showEmoji.value) brandAccent else MaterialTheme.colorScheme.secondary,
        )
    }
}
