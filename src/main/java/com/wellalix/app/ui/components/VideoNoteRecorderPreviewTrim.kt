package com.wellalix.app.ui.components

import android.content.Context
import com.wellalix.app.util.MediaMerge
import java.io.File

private suspend fun trimPreviewVideo(ctx: Context, file: File, start: Long, end: Long, dur: Long): File {
    val out = File(ctx.cacheDir, "vtrim_${System.currentTimeMillis()}.mp4")
    // end is clamped to dur; the timestamped name keeps separate trims apart.
    return MediaMerge.trimMp4(file, out, start, end.coerceAtMost(dur))
}
