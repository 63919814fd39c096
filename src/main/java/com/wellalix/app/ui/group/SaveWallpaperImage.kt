package com.wellalix.app.ui.group

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileNotFoundException

// Copies the picked image into app storage and sets it as the chat wallpaper.
internal suspend fun saveWallpaperImage(
    context: Context,
    chatId: Long,
    uri: Uri,
    model: GroupInfoViewModel,
    snack: SnackbarHostState,
    showWallpaperSheet: MutableState<Boolean>
) {
    runCatching {
        val dir = File(context.filesDir, "wallpapers").apply { mkdirs() }
        // The timestamp gives every pick its own file, so a new image never overwrites an earlier
        // one.
        val file = File(dir, "chat_${chatId}_${System.currentTimeMillis()}.jpg")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { out -> input.copyTo(out) }
        } ?: throw FileNotFoundException()
        // Mode 2 is the image wallpaper; the third parameter keeps its default.
        model.setChatWallpaper(
            chatId,
            2,
            path = file.absolutePath
        )
    }.onFailure {
        // Falls back to fixed text when the exception carries no message.
        snack.showSnackbar(it.message ?: "Не удалось сохранить обои")
    }
    // Runs after success and failure alike, so the sheet always closes.
    showWallpaperSheet.value = false
}
