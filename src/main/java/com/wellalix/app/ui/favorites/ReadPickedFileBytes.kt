package com.wellalix.app.ui.favorites

import android.content.Context
import android.net.Uri

// Returns null when the content resolver cannot open the stream.
private fun readPickedFileBytes(context: Context, uri: Uri): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
