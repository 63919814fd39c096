/*
 * Preferred clip qualities, each with a stored key and a display label. fromKey maps an unknown or
 * null key to AUTO.
 */
package com.wellalix.app.data.local

/** Предпочитаемое качество видеоклипов. */
enum class ClipQuality(val key: String, val label: String) {
    AUTO("auto", "Авто"),
    P360("360", "360p"),
    P480("480", "480p"),
    P720("720", "720p");

    companion object {
        fun fromKey(key: String?): ClipQuality = entries.firstOrNull { it.key == key } ?: AUTO
    }
}
