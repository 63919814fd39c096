/*
 * Encodes a wallpaper override as the chat id, mode, ARGB color and path, joined by pipes.
 */
package com.wellalix.app.data.local

internal fun encodeWallpaperEntry(entry: Map.Entry<Long, ChatWallpaperOverride>): String {
    val chatId = entry.key
    val override = entry.value
    return "$chatId|${override.mode}|${override.colorArgb}|${override.path}"
}
