/*
 * Clipboard callback for a wiki result: it builds plain text from the title, then the extract and
 * link on their own lines when not blank, puts it on the system clipboard, closes the dialog and
 * confirms.
 */
package com.wellalix.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Copies title, shortened extract and link of the wiki result to the clipboard,
 * closes the wiki dialog and confirms with a snackbar.
 */
internal class CopyWikiAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val wiki: ChatViewModel.WikiResult,
    private val wikiDialog: MutableState<ChatViewModel.WikiResult?>,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        val w = wiki
        val text = buildString {
            append(w.title)
            if (w.extract.isNotBlank()) {
                appendLine()
                // The extract is capped at 400 characters; a 450-character extract gives its first
                // 400 plus an ellipsis, while exactly 400 gets none.
                append(w.extract.take(400))
                if (w.extract.length > 400) append('…')
            }
            if (w.url.isNotBlank()) {
                appendLine()
                append(w.url)
            }
        }
        val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(ClipData.newPlainText("wikipedia", text))
        wikiDialog.value = null
        // showSnackbar suspends, so it runs in a launched coroutine and invoke returns at once.
        scope.launch { snackbarHostState.showSnackbar("Скопировано") }
    }
}
