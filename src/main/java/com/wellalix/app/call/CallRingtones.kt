/*
 * Maps stored ringtone ids, either a built-in option id or a URI string with the "custom|" prefix,
 * to playable sources, and builds MediaPlayers for them. normalize turns any input into a valid
 * id, falling back to DEFAULT_ID. openPlayer then picks a custom URI, a bundled raw file or the
 * system default ringtone. openPlayer returns a looping, prepared but unstarted player on the ring
 * stream, while playPreview starts a one-shot player on the media stream; callers must release
 * either player.
 */
package com.wellalix.app.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import com.wellalix.app.R

object CallRingtones {
    /**
     * Marks an id as a custom URI; encodeCustom adds this prefix and customUri strips it.
     */
    private const val CUSTOM_PREFIX = "custom|"

    /**
     * A null rawResId means the option plays the system default ringtone rather than a bundled
     * file.
     */
    data class Option(val id: String, val title: String, val subtitle: String, val rawResId: Int? = null)

    val OPTIONS = listOf(
        Option("ios", "iOS Стекло", "Чистый стеклянный мотив в духе iPhone", R.raw.qubi_ios_ring),
        Option("system", "Системный", "Стандартный рингтон телефона"),
        Option("classic", "Классика Qubi", "Громкий фирменный мотив", R.raw.qubi_ring_classic),
        Option("bright", "Яркий", "Высокий перезвон — хорошо слышно", R.raw.qubi_ring_bright),
        Option("pulse", "Пульс", "Двойной гудок как у телефона", R.raw.qubi_ring_pulse),
        Option("soft", "Мягкий", "Тише, если не хотите пугать", R.raw.qubi_ring_soft)
    )

    fun isCustom(id: String?): Boolean = id?.startsWith(CUSTOM_PREFIX) == true

    /**
     * An id that is only the prefix, or the prefix and spaces, gives null because the remainder is
     * blank after trimming.
     */
    fun customUri(id: String?): Uri? {
        if (!isCustom(id)) return null
        val raw = id!!.removePrefix(CUSTOM_PREFIX).trim()
        if (raw.isBlank()) return null
        return runCatching { Uri.parse(raw) }.getOrNull()
    }

    fun encodeCustom(uri: Uri): String = "$CUSTOM_PREFIX$uri"

    /**
     * Example: " Classic " becomes "classic", and null or "unknown" becomes "ios". A valid custom
     * id is returned trimmed but keeps its case.
     */
    fun normalize(id: String?): String {
        val value = id?.trim().orEmpty()
        if (isCustom(value) && customUri(value) != null) return value
        val normalized = value.lowercase()
        return OPTIONS.firstOrNull { it.id == normalized }?.id ?: DEFAULT_ID
    }

    /**
     * Fallback for blank or unknown ids; it matches the first OPTIONS entry.
     */
    const val DEFAULT_ID = "ios"

    fun titleOf(id: String?): String = when {
        isCustom(id) -> "Свой рингтон"
        else -> OPTIONS.firstOrNull { it.id == normalize(id) }?.title ?: "Системный"
    }

    private fun resolveUri(context: Context, ringtoneId: String?): Uri? {
        val normalized = normalize(ringtoneId)
        customUri(normalized)?.let { return it }
        val option = OPTIONS.firstOrNull { it.id == normalized } ?: OPTIONS.first()
        // A bundled file is addressed by package name and resource id. The system option tries the
        // default ringtone, then the default notification sound, and returns null if neither is
        // set.
        return if (option.rawResId != null) {
            Uri.parse("android.resource://${context.packageName}/${option.rawResId}")
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
    }

    /** Плеер для входящего звонка: зацикленный и подготовленный, но ещё не запущенный */
    fun openPlayer(context: Context, ringtoneId: String?): MediaPlayer? {
        val normalized = normalize(ringtoneId)
        val player = MediaPlayer()
        // Attributes are set before setDataSource and prepare, so playback follows the ring
        // volume.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .build()
        )
        try {
            val customUri = customUri(normalized)
            val option = OPTIONS.firstOrNull { it.id == normalized }
            val rawResId = option?.rawResId
            when {
                customUri != null -> player.setDataSource(context, customUri)
                rawResId != null -> {
                    val afd = context.resources.openRawResourceFd(rawResId)
                    // Offset and length select the resource's bytes within the descriptor, which
                    // may be closed once setDataSource returns.
                    player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    afd.close()
                }
                else -> {
                    // Only the system option reaches this branch. If no default sound exists, the
                    // player is released here and null is returned.
                    val uri = resolveUri(context, normalized) ?: run {
                        player.release()
                        return null
                    }
                    player.setDataSource(context, uri)
                }
            }
            player.isLooping = true
            player.setVolume(1f, 1f)
            // prepare is synchronous and blocks the calling thread; the caller must call start().
            player.prepare()
            return player
        } catch (_: Exception) {
            runCatching { player.release() }
            return null
        }
    }

    /** Короткое превью — один раз, не зацикленное */
    fun playPreview(context: Context, ringtoneId: String?): MediaPlayer? {
        // Unlike openPlayer, every option is loaded by URI here, raw files included.
        val uri = resolveUri(context, ringtoneId) ?: return null
        val player = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build()
            )
        }
        return try {
            player.setDataSource(context, uri)
            player.isLooping = false
            player.setVolume(1f, 1f)
            player.prepare()
            // Playback starts right away; the caller must release the player when it is no longer
            // needed.
            player.start()
            player
        } catch (_: Exception) {
            runCatching { player.release() }
            null
        }
    }
}
