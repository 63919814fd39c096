/*
 * Works as a no-argument click callback: each call puts the username with an "@" prefix on the
 * system clipboard, then shows a snackbar confirming the copied value.
 */
package com.wellalix.app.ui.group

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Copies "@uname" to the clipboard and shows a snackbar with the full username.
internal class CopyUsernameAction(
    private val context: Context,
    private val uname: String,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("username", "@$uname"))
        // showSnackbar suspends until the snackbar is dismissed, so it runs in a coroutine on the
        // given scope and invoke returns at once.
        scope.launch { snack.showSnackbar("Скопировано @$uname") }
    }
}
