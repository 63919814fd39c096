/*
 * Per-chat wallpaper setting: any non-negative mode replaces the global wallpaper, and the default
 * -1 defers to it.
 */
package com.wellalix.app.data.local

/** Per-chat обои-override. mode = -1 → следовать глобальным. */
data class ChatWallpaperOverride(
    val mode: Int = -1,
    val colorArgb: Int = 0xFF1B2836.toInt(),
    val path: String = ""
) {
    fun isOverriding(): Boolean = mode >= 0
}
