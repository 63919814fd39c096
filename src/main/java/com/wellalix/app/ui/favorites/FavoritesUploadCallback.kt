package com.wellalix.app.ui.favorites

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun uploadStatusCallback(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
): (Boolean, String) -> Unit = { uploading, msg ->
    if (!uploading) {
        // Only a finished status (uploading false) is shown; showSnackbar suspends, so it runs in
        // a new coroutine.
        scope.launch { snackbar.showSnackbar(msg) }
    }
}

// Reads the content through the resolver, falling back to the URI path as a plain file. A file over
// the 25 MB upload limit is refused by its size before any of it is read into memory.
fun readUploadBytes(context: Context, uri: Uri): ByteArray? {
    val size = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: File(uri.path ?: "").length()
    if (size > 26214400) throw IllegalStateException("Файл слишком большой (макс. 25 МБ)")
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { return it }
    val path = uri.path ?: return null
    val file = File(path)
    // A null result here is reported as the unreadable-file message.
    return if (file.exists()) file.readBytes() else null
}
