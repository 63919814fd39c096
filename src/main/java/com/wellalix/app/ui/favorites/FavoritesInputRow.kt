/*
 * Builds the bottom input bar of the favorites screen in Compose: an attach button, an emoji
 * toggle, a multiline text field and a round send button in one row. The caller owns all state
 * through State and MutableState holders. The bar reads busy and uploading to disable controls,
 * and writes inputText, showAttachMenu and showEmoji directly. Sending goes through
 * viewModel.sendText, whose callback clears the input on success or shows the returned message in
 * the snackbar, launched on the caller's scope.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ── Нижняя панель ввода: действия, поле, отправка ── */
@Composable
internal fun FavoritesInputRow(
    keyboardController: SoftwareKeyboardController?,
    busy: State<Boolean>,
    uploading: MutableState<Boolean>,
    showAttachMenu: MutableState<Boolean>,
    showEmoji: MutableState<Boolean>,
    inputText: MutableState<String>,
    viewModel: FavoritesViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // Bottom alignment keeps the 44 dp buttons level with the last line as the field grows up to
    // four lines.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        ActionButtons(keyboardController, busy, uploading, showAttachMenu, showEmoji)
        // weight(1f) gives the field whatever width is left after the two 44 dp action buttons,
        // the 6 dp spacer and the 44 dp send button. The 44 dp minimum height matches the buttons,
        // and the 22 dp corner radius is half of it, so a single-line field forms a pill with
        // round ends.
        Surface(
            modifier = Modifier.weight(1f).heightIn(min = 44.dp),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f),
        ) {
            MessageField(inputText, busy, viewModel, scope, snackbar)
        }
        Spacer(Modifier.width(6.dp))
        SendButton(inputText, busy, viewModel, scope, snackbar)
    }
}

/** IconButton с уменьшенной minTouchTarget — не раздувает бар */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun ActionButtons(
    keyboardController: SoftwareKeyboardController?,
    busy: androidx.compose.runtime.State<Boolean>,
    uploading: androidx.compose.runtime.MutableState<Boolean>,
    showAttachMenu: androidx.compose.runtime.MutableState<Boolean>,
    showEmoji: androidx.compose.runtime.MutableState<Boolean>,
) {
    // With minimum interactive enforcement off, Material3 does not pad each IconButton out to its
    // minimum touch target, so the 44 dp set below is the real size and the bar stays compact.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // Attach is disabled while busy or while an upload runs. A tap only sets showAttachMenu to
        // true and never resets it here.
        IconButton(
            onClick = { showAttachMenu.value = true },
            modifier = Modifier.size(44.dp),
            enabled = !busy.value && !uploading.value,
        ) {
            Icon(
                Icons.Default.AttachFile,
                contentDescription = "Прикрепить",
                tint = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.size(20.dp),
            )
        }
        // Toggles showEmoji and moves the keyboard the opposite way: opening the emoji panel hides
        // the soft keyboard and closing it shows the keyboard again. With a null controller only
        // the flag changes. Unlike attach, this button ignores uploading.
        IconButton(
            onClick = {
                showEmoji.value = !showEmoji.value
                if (showEmoji.value) keyboardController?.hide() else keyboardController?.show()
            },
            modifier = Modifier.size(44.dp),
            enabled = !busy.value,
        ) {
            // The label and tint describe the current mode. While the panel is open, the
            // description reads keyboard and the icon takes the brand accent.
            Icon(
                Icons.Default.EmojiEmotions,
                contentDescription = if (showEmoji.value) "Клавиатура" else "Эмодзи",
                tint = if (showEmoji.value) brandAccent else MaterialTheme.colorScheme.secondary,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/* ── Текстовое поле ── */
@Composable
private fun MessageField(
    inputText: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.State<Boolean>,
    viewModel: FavoritesViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // The field is fully controlled: each edit is written into inputText and displayed from it, so
    // clearing inputText after a send empties the field. It is disabled while busy.
    BasicTextField(
        value = inputText.value,
        onValueChange = { inputText.value = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
        enabled = !busy.value,
        singleLine = false,
        maxLines = 4,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
        cursorBrush = SolidColor(brandAccent),
    )
}

/* ── Кнопка отправки ── */
@Composable
private fun SendButton(
    inputText: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.State<Boolean>,
    viewModel: FavoritesViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // A text of only spaces counts as blank, so "   " leaves the button disabled.
    val canSend = inputText.value.isNotBlank() && !busy.value
    // The colour depends only on the text, not on busy, so while busy with text the button still
    // shows the accent but ignores taps.
    Surface(
        modifier = Modifier.size(44.dp),
        shape = CircleShape,
        color = if (inputText.value.isNotBlank()) brandAccent else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = canSend) {
                    // The trimmed text is sent, so "  hi \n" goes out as "hi". The blank check
                    // repeats canSend on the value read at click time.
                    val t = inputText.value.trim()
                    if (t.isBlank()) return@clickable
                    // On success the input is cleared. On failure the text stays in place and msg
                    // is shown; showSnackbar suspends, so it is launched on scope from this plain
                    // callback.
                    viewModel.sendText(t) { ok, msg ->
                        if (ok) inputText.value = ""
                        scope.launch { if (!ok) snackbar.showSnackbar(msg) }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is white on the accent background and uses the secondary colour on the
            // neutral one.
            Icon(
                Icons.AutoMirrored.Filled.Send,
                contentDescription = "Отправить",
                modifier = Modifier.size(20.dp),
                tint = if (inputText.value.isNotBlank()) Color.White else MaterialTheme.colorScheme.secondary,
            )
        }
    }
}
