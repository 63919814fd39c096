/*
 * Caches one ExoPlayer per user id along with the URL it was prepared for. acquire reuses a player
 * only when both the player and its recorded URL match. Otherwise it releases the stale player and
 * every other user's player, then builds and prepares a new one. pauseOthers pauses every cached
 * player except the given user's.
 */
package com.wellalix.app.media

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.ConcurrentHashMap

/** Один плеер на пользователя; при том же URL возвращается уже созданный. */
object ProfileMusicPlayerCache {
    private val players = ConcurrentHashMap<Long, ExoPlayer>()
    private val urls = ConcurrentHashMap<Long, String>()

    fun acquire(context: Context, userId: Long, streamUrl: String): ExoPlayer {
        val existingUrl = urls[userId]
        val existing = players[userId]
        if (existing != null && existingUrl == streamUrl) {
            return existing
        }
        // Release failures are ignored so a broken player does not block building its replacement.
        existing?.let { runCatching { it.release() } }
        // Players of other users are released as well, so only one player stays prepared.
        for (otherId in players.keys.toList()) {
            if (otherId != userId) {
                players.remove(otherId)?.let { runCatching { it.release() } }
                urls.remove(otherId)
            }
        }
        // The application context keeps the cached player from holding an Activity.
        val app = context.applicationContext
        val player = ExoPlayerCache.buildPlayer(app).apply {
            setMediaItem(MediaItem.fromUri(streamUrl))
            prepare()
        }
        players[userId] = player
        urls[userId] = streamUrl
        return player
    }

    fun pauseOthers(activeUserId: Long) {
        for ((otherId, other) in players) {
            if (otherId != activeUserId) {
                runCatching { other.pause() }
            }
        }
    }
}
