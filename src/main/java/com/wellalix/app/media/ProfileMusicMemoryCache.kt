/*
 * Holds profile music metadata per user id in a thread-safe map for the process lifetime.
 */
package com.wellalix.app.media

import com.wellalix.app.data.model.ProfileMusicDto
import java.util.concurrent.ConcurrentHashMap

/** Кэш метаданных музыки профиля на процесс. */
object ProfileMusicMemoryCache {
    private val byUser = ConcurrentHashMap<Long, ProfileMusicDto>()

    fun get(userId: Long): ProfileMusicDto? = byUser[userId]

    fun put(userId: Long, music: ProfileMusicDto?) {
        // Null or a blank stream URL evicts the entry, so entries are stored only with a usable
        // URL.
        if (music == null || music.streamUrl.isNullOrBlank()) {
            byUser.remove(userId)
        } else {
            byUser[userId] = music
        }
    }
}
