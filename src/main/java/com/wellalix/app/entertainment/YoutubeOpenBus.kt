package com.wellalix.app.entertainment

/**
 * Передача id видео для открытия в плеере: offer сохраняет, consume забирает один раз.
 */
object YoutubeOpenBus {
    @Volatile
    private var pendingVideoId: String? = null

    fun offer(videoId: String) {
        val id = videoId.trim()
        // Ids shorter than 6 characters are ignored. A newer offer replaces an unconsumed one.
        if (id.length >= 6) pendingVideoId = id
    }

    fun consume(): String? {
        val v = pendingVideoId
        // Cleared after reading, so only the first consumer gets the id.
        pendingVideoId = null
        return v
    }
}
