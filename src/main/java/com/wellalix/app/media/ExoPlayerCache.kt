/*
 * Builds media players that read through one shared on-disk cache. get lazily creates a single
 * SimpleCache, and buildPlayer wraps HTTP and default data sources around it, so replaying a URI
 * can be served from disk. Each buildPlayer call reads the access token once, so a player keeps
 * the headers it was created with. mediaItemForVoice gives a voice URI an explicit MIME type,
 * preferring sniffVoiceMime's header check for local files over the extension guess.
 */
package com.wellalix.app.media

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.wellalix.app.data.local.TokenStorage
import java.io.File

/**
 * Один SimpleCache на приложение; при превышении лимита старые данные вытесняет LRU evictor.
 */
object ExoPlayerCache {
    /**
     * Volatile so the unlocked first read in get sees a cache that another thread published.
     */
    @Volatile
    private var cache: SimpleCache? = null

    /** Макс. объём кэша в байтах (512 MB); сверх него записи вытесняются LRU. */
    private const val MAX_BYTES: Long = 512L shl 20

    @OptIn(UnstableApi::class)
    private fun get(context: Context): SimpleCache {
        // Double-checked creation: the fast path skips the lock, and the second null check inside
        // synchronized stops a thread that waited on the lock from building another SimpleCache
        // over the same directory.
        return cache ?: synchronized(this) {
            cache ?: run {
                // The application context keeps this process-wide singleton from holding on to an
                // Activity.
                val app = context.applicationContext
                val dir = File(app.cacheDir, "exo_media").apply { mkdirs() }
                val provider = StandaloneDatabaseProvider(app)
                val evictor = LeastRecentlyUsedCacheEvictor(MAX_BYTES)
                // Storing the new instance before returning it lets later callers take the
                // lock-free path.
                SimpleCache(dir, evictor, provider).also { cache = it }
            }
        }
    }

    /**
     * @param voiceOnly true — голосовые: только аудио, видеодорожка выкл.
     * @param forVideoNote true — кружки: аудиоатрибуты с CONTENT_TYPE_MOVIE вместо SPEECH.
     */
    @OptIn(UnstableApi::class)
    fun buildPlayer(context: Context, voiceOnly: Boolean = false, forVideoNote: Boolean = false): ExoPlayer {
        val app = context.applicationContext
        // Redirects may switch between http and https, and the read timeout (90 s) is much longer
        // than the connect timeout (15 s).
        val http = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(90_000)
            .setUserAgent("Qchat")
        // Any failure while reading the token leaves the factory without auth headers instead of
        // failing player creation.
        runCatching {
            val token = TokenStorage(app).peekAccessToken()
            // A null or blank token adds no headers, so requests go out without Authorization.
            if (!token.isNullOrBlank()) {
                http.setDefaultRequestProperties(
                    mapOf(
                        "Authorization" to "Bearer $token",
                        "X-App-Client" to "android",
                    )
                )
            }
        }
        // DefaultDataSource serves file and content URIs itself and uses the HTTP factory only for
        // network URIs, so local voice files use the same chain.
        val defaultFactory = DefaultDataSource.Factory(app, http)
        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache read error fall back to upstream instead of
        // failing playback.
        val cacheFactory = CacheDataSource.Factory()
            .setCache(get(app))
            .setUpstreamDataSourceFactory(defaultFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        val rf = DefaultRenderersFactory(app).setExtensionRendererMode(
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        )
        // Usage MEDIA; для кружков CONTENT_TYPE_MOVIE, для остального — CONTENT_TYPE_SPEECH.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(if (forVideoNote) C.AUDIO_CONTENT_TYPE_MOVIE else C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()

        // With handleAudioFocus true the player requests audio focus itself and reacts to losing
        // it.
        val builder = ExoPlayer.Builder(app)
            .setRenderersFactory(rf)
            .setAudioAttributes(audioAttributes, /* handleAudioFocus= */ true)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(app)
                    .setDataSourceFactory(cacheFactory)
            )
        // The video track is disabled only for voiceOnly players, and other players keep the
        // default track selector.
        if (voiceOnly) {
            // Для голосовых нужен только звук — видеодорожку отключаем.
            val trackSelector = DefaultTrackSelector(app).apply {
                parameters = parameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                    .build()
            }
            builder.setTrackSelector(trackSelector)
        }
        return builder.build().apply { volume = 1f }
    }

    /**
     * Собирает MediaItem для голосового сообщения с явным [MediaItem.Builder.setMimeType].
     *
     * MIME берётся из расширения; для `file:` URI он уточняется байтовым сниффером
     * [sniffVoiceMime], если тот распознал контейнер.
     */
    fun mediaItemForVoice(uri: String): MediaItem {
        // The query is stripped and case folded before the suffix checks, so "a.OGG?t=1" matches
        // ".ogg".
        val cleanExt = uri.substringBefore('?').lowercase()
        val extMime = when {
            cleanExt.endsWith(".m4a") || cleanExt.endsWith(".aac") || cleanExt.endsWith(".mp4") ->
                MimeTypes.AUDIO_MP4
            cleanExt.endsWith(".ogg") || cleanExt.endsWith(".opus") ->
                MimeTypes.AUDIO_OGG
            else -> null
        }
        // Only URIs beginning with "file:" are sniffed, and content or network URIs rely on the
        // extension.
        val sniffedMime = if (cleanExt.startsWith("file:")) sniffVoiceMime(uri) else null
        val mime = sniffedMime ?: extMime
        val builder = MediaItem.Builder().setUri(Uri.parse(uri))
        // With no MIME type set, the player detects the format itself.
        if (mime != null) builder.setMimeType(mime)
        return builder.build()
    }

    /**
     * Читает первые 12 байт локального файла и узнаёт контейнер по сигнатуре. Возвращает
     * null, если файл недоступен, слишком короткий или не распознан — тогда
     * [mediaItemForVoice] использует MIME из расширения.
     */
    private fun sniffVoiceMime(fileUri: String): String? {
        // IO and permission errors become null, so the caller falls back to the extension.
        return runCatching {
            val path = Uri.parse(fileUri).path ?: return@runCatching null
            val f = File(path)
            if (!f.isFile) return@runCatching null
            f.inputStream().use { stream ->
                val header = ByteArray(12)
                // read can return fewer than 12 bytes, or -1 for an empty file, which the first
                // branch turns into null.
                val read = stream.read(header)
                when {
                    // The MP4 branch reads bytes 4 to 7 and needs at least 8 bytes, while the
                    // later branches need only 4.
                    read < 4 -> null
                    // M4A/MP4: 4 байта размер бокса + тэг ftyp
                    read >= 8 && header[4] == 'f'.code.toByte() &&
                        header[5] == 't'.code.toByte() &&
                        header[6] == 'y'.code.toByte() &&
                        header[7] == 'p'.code.toByte() -> MimeTypes.AUDIO_MP4
                    // WebM/Opus: EBML
                    header[0] == 0x1A.toByte() && header[1] == 0x45.toByte() &&
                        header[2] == 0xDF.toByte() && header[3] == 0xA3.toByte() -> MimeTypes.AUDIO_WEBM
                    // Ogg: "OggS"
                    header[0] == 0x4F.toByte() && header[1] == 0x67.toByte() &&
                        header[2] == 0x67.toByte() && header[3] == 0x53.toByte() -> MimeTypes.AUDIO_OGG
                    else -> null
                }
            }
        }.getOrNull()
    }
}
