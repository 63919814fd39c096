/*
 * Copies the content behind a Uri into a cache file named with the current time, working on the IO
 * dispatcher. It returns that file, or null when the stream cannot be opened or the copy is empty.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeUploadFile(context: Context, extension: String, uri: Uri): File? = withContext(Dispatchers.IO) {
    val temp = File(context.cacheDir, "upload_${System.currentTimeMillis()}.$extension")
    context.contentResolver.openInputStream(uri)?.use { input ->
        temp.outputStream().use { output -> input.copyTo(output) }
    } ?: return@withContext null
    when {
        temp.length() == 0L -> {
            temp.delete()
            null
        }
        // Лимит 200 МБ
        temp.length() > 209715200L -> {
            temp.delete()
            // Сигнализируем как «слишком большой».
            throw IllegalStateException("TOO_LARGE")
        }
        else -> temp
    }
}
