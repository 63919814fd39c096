/*
 * Wraps HeicTranscoder.toJpegFile to turn a file into a JPEG file, passing its nullable File
 * result straight through.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import com.wellalix.app.media.HeicTranscoder
import java.io.File

private suspend fun convertToJpeg(context: Context, file: File): File? {
    return HeicTranscoder.toJpegFile(context, file)
}
