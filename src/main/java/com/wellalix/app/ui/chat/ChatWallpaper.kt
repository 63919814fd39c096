/*
 * Saves a picked image as the chat's wallpaper file in app-private storage and passes its path to
 * the view model, showing any failure in a snackbar.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveChatWallpaper(
    context: Context,
    chatId: Long,
    uri: Uri,
    viewModel: ChatViewModel,
    snackbarHostState: SnackbarHostState,
) {
    try {
        val dir = File(context.filesDir, "wallpapers").apply { mkdirs() }
        // One file per chat id, so a later pick overwrites the earlier one.
        val dest = File(dir, "chat_$chatId.jpg")
        context.contentResolver.openInputStream(uri)?.use { input ->
            dest.outputStream().use { out -> input.copyTo(out) }
        }
        viewModel.setChatWallpaper(
            mode = 2,
            customPath = dest.absolutePath,
        )
    } catch (e: Exception) {
        // Failures are reported from the main dispatcher.
        withContext(Dispatchers.Main) {
            snackbarHostState.showSnackbar(e.message ?: "Не удалось сохранить обои")
        }
    }
}
