package com.wellalix.app.ui.components

import android.content.Context
import android.net.Uri
import com.wellalix.app.media.ProfileMusicUploadManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun uploadPickedAudio(
    context: Context,
    uri: Uri,
    manager: ProfileMusicUploadManager,
) {
    // Every failure, including a null input stream, is caught and shown to the user on the main
    // thread, so the caller never sees an exception.
    runCatching {
        val temp = File.createTempFile("pm_", ".upload", context.cacheDir)
        context.contentResolver.openInputStream(uri)?.use { input ->
            temp.outputStream().use { output -> input.copyTo(output) }
        } ?: error("Не удалось прочитать файл")
        // Falls back to audio/mpeg when the resolver reports no type.
        val mime = context.contentResolver.getType(uri) ?: "audio/mpeg"
        // The type check result is not used; the file is uploaded whatever its type.
        mime.contains("mpeg") || mime.contains("mp3") || mime.contains("m4a") ||
            mime.contains("mp4") || mime.contains("wav") || mime.contains("ogg")
        manager.uploadFromUriCopy(temp, context.displayNameForUri(uri))
    }.onFailure { e ->
        withContext(Dispatchers.Main) {
            context.showPickError(e)
        }
    }
}
