package com.wellalix.app.ui.components

import android.content.Context
import com.wellalix.app.util.MediaMerge
import java.io.File

/** The preview's cut, or null when it could not be cut (trimMp4 then gives the input back). */
internal suspend fun trimVideo(ctx: Context, file: File, start: Long, end: Long, dur: Long): File? {
    val out = File(ctx.cacheDir, "vtrim_${System.currentTimeMillis()}.mp4")
    // end is clamped to dur; the timestamped name keeps separate trims apart.
    return MediaMerge.trimMp4(file, out, start, end.coerceAtMost(dur)).takeIf { it != file }
}
