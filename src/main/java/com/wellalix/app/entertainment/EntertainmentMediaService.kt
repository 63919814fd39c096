package com.wellalix.app.entertainment

import android.content.Context
import android.media.audiofx.Equalizer
import android.os.Bundle
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Background playback of entertainment media (a minimised YouTube clip, radio, music): one
 * process-wide ExoPlayer, so a new play() replaces whatever played before. Callers use it from the
 * main thread, as ExoPlayer requires.
 */
object EntertainmentMediaService {
    private var player: ExoPlayer? = null
    /** The equaliser on the player's audio session; made on the first applyEq* and released with the player. */
    private var eq: Equalizer? = null
    private val _playingService = MutableStateFlow<String?>(null)
    /** The service of what play() started ("music", "radio", "youtube"), null once stopped: the mini bar shows while it is music or radio. */
    val playingService: StateFlow<String?> = _playingService

    /**
     * Starts [url] at once; service, live, liked and mediaId travel in the item's metadata extras.
     * With a [queue] (a radio's stations, a music list) the player holds the whole list, [url]'s item
     * standing at [queueIndex], so next/previous move through it; queue items without a stream are left out.
     */
    fun play(
        context: Context,
        url: String,
        title: String,
        artist: String = "",
        service: String = "",
        live: Boolean = false,
        mediaId: String = "",
        liked: Boolean = false,
        thumbUrl: String? = null,
        queue: List<EntQueueItem> = emptyList(),
        queueIndex: Int = 0,
    ) {
        val p = player ?: ExoPlayer.Builder(context.applicationContext).build().also { player = it }
        val extras = Bundle().apply {
            putString("service", service)
            putBoolean("live", live)
            putBoolean("liked", liked)
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setArtworkUri(thumbUrl?.toUri())
            .setExtras(extras)
            .build()
        val item = MediaItem.Builder().setUri(url).setMediaId(mediaId).setMediaMetadata(metadata).build()
        val items = if (queue.isEmpty()) listOf(item) else queue.mapIndexedNotNull { i, q ->
            when {
                i == queueIndex -> item
                q.url.isBlank() -> null
                else -> MediaItem.Builder().setUri(q.url).setMediaId(q.id).setMediaMetadata(
                    MediaMetadata.Builder().setTitle(q.title).setArtist(q.artist).setArtworkUri(q.coverUrl?.toUri())
                        .setExtras(Bundle().apply { putString("service", service); putBoolean("live", q.live) }).build(),
                ).build()
            }
        }
        val all = if (items.any { it === item }) items else listOf(item) + items
        p.setMediaItems(all, all.indexOfFirst { it === item }, 0L)
        p.prepare()
        p.play()
        _playingService.value = service
    }

    /** Stops and releases the player; the next play() builds a new one. */
    fun stop(context: Context) {
        eq?.release()
        eq = null
        player?.release()
        player = null
        _playingService.value = null
    }

    /**
     * Switches background playback to the device equaliser's preset named [id] (any case); an id the
     * device has no preset for, such as "flat", switches the equaliser off. Nothing happens while
     * nothing plays.
     */
    fun applyEqPreset(context: Context, id: String) {
        val e = equalizer() ?: return
        val preset = (0 until e.numberOfPresets).firstOrNull { e.getPresetName(it.toShort()).equals(id, ignoreCase = true) }
        if (preset != null) e.usePreset(preset.toShort())
        e.enabled = preset != null
    }

    /** Sets the equaliser's bands, lowest frequency first, in dB (kept to what the device allows), and switches it on. */
    fun applyEqCustom(context: Context, bands: List<Int>) {
        val e = equalizer() ?: return
        val (min, max) = e.bandLevelRange.let { it[0].toInt() to it[1].toInt() }
        bands.take(e.numberOfBands.toInt()).forEachIndexed { i, db -> e.setBandLevel(i.toShort(), (db * 100).coerceIn(min, max).toShort()) }
        e.enabled = true
    }

    private fun equalizer(): Equalizer? {
        val p = player ?: return null
        return eq ?: Equalizer(0, p.audioSessionId).also { eq = it }
    }

    /** Current position of background playback in whole seconds, 0 when nothing plays. */
    fun nowPositionSec(): Int = ((player?.currentPosition ?: 0L) / 1000L).toInt()

    /** Whether background playback is running now; read by the mini bar's play/pause icon. */
    fun isPlaying(): Boolean = player?.isPlaying == true

    /** The background player for the mini bar's PlayerView, or null when nothing plays. */
    fun exoPlayerOrNull(): ExoPlayer? = player
}
