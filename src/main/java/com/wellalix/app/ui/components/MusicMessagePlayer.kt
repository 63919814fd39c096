/*
 * Renders a chat music message as a card with a cover, title and subtitle, a play/pause button, a
 * seek slider with times, and a button that opens the audio URL elsewhere. It also provides
 * helpers that parse and build the JSON body these messages carry, and a check for whether a
 * message looks like a song. The composable keeps all playback state in remembered Compose states.
 * It passes those same state objects into preparePlayback, startPlayback and ensurePlayer, and the
 * ExoPlayer listener writes back into them. The first tap goes through preparePlayback, which
 * creates the player lazily and sets pendingPlay, so playback starts from the READY callback.
 * Later taps go to startPlayback or pause. Disposal releases the player.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.wellalix.app.media.ExoPlayerCache
import com.wellalix.app.media.LocalMediaCache
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Парсит meta: {"title":"…","artist":"…","coverUrl":"…","live":true}; иначе берёт данные из имени файла. */
internal fun parseMusicShareMeta(body: String): MusicShareMeta {
    // Any parse failure falls through to getOrElse, which treats the body as a URL or file name.
    // This covers non-JSON text, JSON that is not an object, and a field that is not a primitive.
    return runCatching {
        val o = Json.parseToJsonElement(body).jsonObject
        MusicShareMeta(
            title = o["title"]?.jsonPrimitive?.contentOrNull?.ifBlank { "Трек" } ?: "Трек",
            artist = o["artist"]?.jsonPrimitive?.contentOrNull ?: "",
            coverUrl = o["coverUrl"]?.jsonPrimitive?.contentOrNull,
            live = o["live"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() == true,
        )
    }.getOrElse {
        // Keeps the last path segment without its query, e.g. "music/Artist - Song.mp3?sig=1"
        // becomes "Artist - Song.mp3", and the next line turns that into "Artist - Song".
        val fromUrl = body.substringAfterLast('/').substringBefore('?').trim()
        val baseName = fromUrl.replace(Regex("\\.(mp3|m4a|aac|ogg|opus|wav|flac)$", RegexOption.IGNORE_CASE), "")
            .ifBlank { "Трек" }
        // The lazy first group splits at the first dash-like separator, so "A - B - C" gives
        // artist "A" and title "B - C".
        val dash = Regex("^(.+?)\\s*[-–—]\\s*(.+)$").find(baseName)
        if (dash != null) {
            // If only spaces follow the dash, the trimmed title is blank and the whole base name
            // is used instead.
            val title = dash.groupValues[2].trim().ifBlank { baseName }
            val artist = dash.groupValues[1].trim()
            MusicShareMeta(title = title, artist = artist)
        } else {
            MusicShareMeta(title = baseName)
        }
    }
}

/** Тело музыкального сообщения: JSON-caption как есть, иначе JSON с названием из caption или имени файла. */
internal fun musicBodyFromFileName(fileName: String, caption: String = ""): String {
    // A caption that parses as a JSON object is returned verbatim. A caption that starts with "{"
    // but fails to parse is not used as a title either.
    val trimmed = caption.trim()
    if (trimmed.startsWith("{")) {
        runCatching { Json.parseToJsonElement(trimmed).jsonObject }.getOrNull()?.let { return trimmed }
    }
    // The file name goes through the same fallback parse, so "Artist - Song.mp3" supplies both the
    // title and the artist.
    val parsed = parseMusicShareMeta(fileName)
    val title = when {
        trimmed.isBlank() || trimmed.startsWith("{") -> parsed.title
        else -> trimmed
    }
    // coverUrl is written as JSON null, which parseMusicShareMeta reads back as null. live is left
    // out, so it parses as false.
    return buildJsonObject {
        put("title", JsonPrimitive(title))
        put("artist", JsonPrimitive(parsed.artist))
        put("coverUrl", JsonNull)
    }.toString()
}

/**
 * Types "music" and "audio" count only with a non-blank media URL. Other known media types and any
 * unknown non-blank type are rejected. Only "file" or a blank type fall back to an extension check
 * on the URL and body, where the extension must be followed by ?, # or the end, e.g. "x.MP3?y"
 * matches.
 */
internal fun looksLikeSongMessage(type: String, body: String, mediaUrl: String?): Boolean {
    val t = type.trim().lowercase()
    if (t == "music" || t == "audio") return !mediaUrl.isNullOrBlank()
    if (t in listOf("image", "video", "video_note", "voice", "gif")) return false
    if (t != "file" && t.isNotBlank()) return false
    val urlHint = listOfNotNull(mediaUrl, body).joinToString(" ")
    return Regex("\\.(mp3|m4a|aac|ogg|opus|wav|flac)(\\?|#|$)", RegexOption.IGNORE_CASE)
        .containsMatchIn(urlHint)
}

@Composable
fun MusicMessagePlayer(
    messageId: Long,
    mediaUrl: String,
    body: String,
    textColor: Color,
    accent: Color,
) {
    // The body is parsed again only when it changes.
    val meta = remember(body) { parseMusicShareMeta(body) }
    val audioUrl = resolveMediaUrl(mediaUrl)
    val coverUrl = resolveMediaUrl(meta.coverUrl)
    val context = LocalContext.current
    // The locally resolved copy is preferred and audioUrl is the fallback when resolve returns
    // null. warm is invoked before resolve on each key change.
    val diskUrl = remember(messageId, audioUrl, mediaUrl) {
        LocalMediaCache.warm(context)
        LocalMediaCache.resolve(messageId, mediaUrl) ?: audioUrl
    }
    // Every state below is keyed on messageId and diskUrl, so a new URL starts from fresh
    // defaults, matching the DisposableEffect below that releases the old player.
    val player = remember(messageId, diskUrl) { mutableStateOf<ExoPlayer?>(null) }
    val isPlaying = remember(messageId, diskUrl) { mutableStateOf(false) }
    val isReady = remember(messageId, diskUrl) { mutableStateOf(false) }
    val isBuffering = remember(messageId, diskUrl) { mutableStateOf(false) }
    val hasPrepared = remember(messageId, diskUrl) { mutableStateOf(false) }
    val pendingPlay = remember(messageId, diskUrl) { mutableStateOf(false) }
    val positionMs = remember(messageId, diskUrl) { mutableFloatStateOf(0f) }
    val durationMs = remember(messageId, diskUrl) { mutableFloatStateOf(0f) }
    val seeking = remember(messageId, diskUrl) { mutableStateOf(false) }
    val playbackError = remember(messageId, diskUrl) { mutableStateOf(false) }

    // On a key change or when the card leaves composition, the player is released and this
    // message's slot in VoicePlayback is cleared.
    DisposableEffect(messageId, diskUrl) {
        onDispose {
            player.value?.release()
            player.value = null
            VoicePlayback.clearIf(messageId)
        }
    }

    // Одновременно звучит только одно голосовое/музыка.
    val activeIdState = VoicePlayback.activeIdState
    // Reruns whenever the active id changes, and pauses this card only if it currently shows
    // itself as playing and another id took over.
    LaunchedEffect(activeIdState.value, messageId) {
        if (activeIdState.value != messageId && isPlaying.value) {
            player.value?.let { exo ->
                runCatching { exo.pause() }
                isPlaying.value = false
            }
        }
    }

    // Restarts whenever isPlaying flips and polls every 250 ms while playing. The position is not
    // written while the user drags the slider. The player is captured at the start, so a loop with
    // no player exits until isPlaying changes again.
    LaunchedEffect(isPlaying.value, messageId) {
        val local = player.value ?: return@LaunchedEffect
        while (isActive && isPlaying.value) {
            if (!seeking.value) positionMs.floatValue = local.currentPosition.toFloat()
            local.duration.takeIf { it > 0 }?.let { durationMs.floatValue = it.toFloat() }
            delay(250)
        }
    }

    Column(
        modifier = Modifier
            .width(260.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black.copy(alpha = 0.18f))
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (coverUrl != null) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Spacer(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(accent.copy(alpha = 0.25f)),
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    meta.title,
                    color = textColor,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    when {
                        // The error text takes priority, and a tap then retries through
                        // preparePlayback because onPlayerError clears isReady.
                        playbackError.value -> "Ошибка · тап ▶"
                        // The loading text shows only before the first READY, since isReady stays
                        // true afterwards.
                        isBuffering.value && !isReady.value -> "Загрузка…"
                        else -> meta.artist.ifBlank { if (meta.live) "Эфир" else "Музыка" }
                    },
                    color = textColor.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Without a usable URL, no controls are shown at all.
        if (diskUrl.isNullOrBlank()) {
            Text("Нет ссылки на аудио", color = textColor.copy(alpha = 0.75f), fontSize = 12.sp)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = {
                        val local = player.value
                        when {
                            // Pause when playing, resume directly when ready without an error, and
                            // otherwise prepare with autoplay so the READY callback starts audio.
                            isPlaying.value -> {
                                local?.pause()
                                isPlaying.value = false
                            }
                            isReady.value && !playbackError.value -> {
                                startPlayback(messageId, player, durationMs, positionMs, isPlaying, playbackError)
                            }
                            else -> {
                                preparePlayback(
                                    audioUrl = diskUrl,
                                    playbackError = playbackError,
                                    hasPrepared = hasPrepared,
                                    isReady = isReady,
                                    messageId = messageId,
                                    player = player,
                                    durationMs = durationMs,
                                    positionMs = positionMs,
                                    isPlaying = isPlaying,
                                    pendingPlay = pendingPlay,
                                    isBuffering = isBuffering,
                                    context = context,
                                    autoplay = true,
                                )
                            }
                        }
                    },
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(accent),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The spinner replaces the icon only while buffering and not playing.
                        if (isBuffering.value && !isPlaying.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                null,
                                modifier = Modifier.size(20.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Live streams show a label instead of the slider and times.
                    if (meta.live) {
                        Text(
                            "Прямой эфир",
                            color = textColor.copy(alpha = 0.75f),
                            fontSize = 12.sp,
                        )
                    } else {
                        // The floor of 1 avoids dividing by zero before the duration is known.
                        // Example: position 45000 with duration 180000 gives progress 0.25.
                        val maxMs = durationMs.floatValue.coerceAtLeast(1f)
                        val progress = (positionMs.floatValue / maxMs).coerceIn(0f, 1f)
                        // Dragging sets seeking and updates only the shown position. The actual
                        // seek happens once on release, converting the fraction back to ms. With
                        // no player yet, the seek is skipped but the dragged position stays, and
                        // startPlayback later seeks to it.
                        Slider(
                            value = progress,
                            onValueChange = { v ->
                                seeking.value = true
                                positionMs.floatValue = v * maxMs
                            },
                            onValueChangeFinished = {
                                player.value?.seekTo(positionMs.floatValue.toInt().toLong())
                                seeking.value = false
                            },
                            modifier = Modifier.height(22.dp),
                            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent),
                        )
                        // Both values are formatted by fmt as m:ss.
                        Text(
                            "${fmt(positionMs.floatValue)} / ${fmt(durationMs.floatValue)}",
                            color = textColor.copy(alpha = 0.75f),
                            fontSize = 11.sp,
                        )
                    }
                }
                IconButton(
                    onClick = {
                        runCatching {
                            // Hands whatever diskUrl holds to any app that handles ACTION_VIEW.
                            // The NEW_TASK flag lets this work from a non-activity context, and
                            // runCatching swallows the failure when no app can handle it.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(diskUrl)).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                },
                            )
                        }
                    },
                ) {
                    Icon(Icons.Filled.Download, contentDescription = "Скачать", tint = textColor.copy(alpha = 0.9f))
                }
            }
        }
    }
}

/**
 * Returns the existing player if one is set, so the media item and listener are attached only once
 * per state holder. A null URL returns null without creating anything, and the new player is
 * stored before it is configured.
 */
internal fun MutableState<ExoPlayer?>.ensurePlayer(
    audioUrl: String?,
    context: Context,
    messageId: Long,
    isReady: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    durationMs: MutableFloatState,
    hasPrepared: MutableState<Boolean>,
    playbackError: MutableState<Boolean>,
    pendingPlay: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    positionMs: MutableFloatState,
): ExoPlayer? {
    if (audioUrl == null) return null
    value?.let { return it }
    val local = ExoPlayerCache.buildPlayer(context)
    value = local
    local.repeatMode = Player.REPEAT_MODE_OFF
    local.setMediaItem(MediaItem.fromUri(Uri.parse(audioUrl)))
    local.addListener(object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                // Buffering after the first READY leaves the flag alone, so mid-track rebuffering
                // shows no spinner.
                Player.STATE_BUFFERING -> if (!isReady.value) isBuffering.value = true
                // The duration is captured and the error is cleared. A pending play request from
                // preparePlayback is consumed here, which is how autoplay follows an asynchronous
                // prepare.
                Player.STATE_READY -> {
                    local.duration.takeIf { it > 0 }?.let { durationMs.floatValue = it.toFloat() }
                    isReady.value = true
                    isBuffering.value = false
                    hasPrepared.value = true
                    playbackError.value = false
                    if (pendingPlay.value) {
                        pendingPlay.value = false
                        VoicePlayback.request(messageId)
                        local.playWhenReady = true
                        local.play()
                        isPlaying.value = true
                    }
                }
                // At the end, playback stops, rewinds to 0 and frees the active slot, so the next
                // tap starts from the beginning.
                Player.STATE_ENDED -> {
                    pendingPlay.value = false
                    isPlaying.value = false
                    local.playWhenReady = false
                    runCatching { local.pause() }
                    positionMs.floatValue = 0f
                    runCatching { local.seekTo(0) }
                    VoicePlayback.clearIf(messageId)
                }
                else -> Unit
            }
        }

        // Keeps isPlaying in sync with play state changes that did not come from this card's
        // buttons.
        override fun onIsPlayingChanged(playing: Boolean) {
            isPlaying.value = playing
        }

        // All flags are reset, so the next tap takes the preparePlayback path. ExoPlayer returns
        // to STATE_IDLE after an error, which makes that path call prepare again on the same
        // player.
        override fun onPlayerError(error: PlaybackException) {
            playbackError.value = true
            isBuffering.value = false
            pendingPlay.value = false
            isPlaying.value = false
            isReady.value = false
            hasPrepared.value = false
        }
    })
    return local
}

/**
 * Claims the active slot, then resumes from the slider position. Any exception marks an error.
 */
private fun startPlayback(
    messageId: Long,
    player: MutableState<ExoPlayer?>,
    durationMs: MutableFloatState,
    positionMs: MutableFloatState,
    isPlaying: MutableState<Boolean>,
    playbackError: MutableState<Boolean>,
) {
    val exo = player.value ?: return
    VoicePlayback.request(messageId)
    runCatching {
        // The duration comes from the player, then from the stored value, and is otherwise 0,
        // meaning unknown.
        val knownDuration = exo.duration.takeIf { it > 0 } ?: durationMs.floatValue.takeIf { it > 0f }?.toLong() ?: 0L
        // Clamps the target to [0, duration]. The range has no upper bound while the duration is
        // unknown.
        val targetPos = positionMs.floatValue.toLong().coerceAtLeast(0L).coerceAtMost(knownDuration.takeIf { it > 0 } ?: Long.MAX_VALUE)
        // Example: with duration 180000 and the slider at 179900, the target is within 250 ms of
        // the end, so it counts as at the end.
        val atEnd = knownDuration > 0 && targetPos >= knownDuration - 250L
        val ended = exo.playbackState == Player.STATE_ENDED
        // An ended track left at the end restarts from 0. An ended track with the slider moved
        // earlier seeks there. Otherwise it seeks only on drift over 120 ms, e.g. current 10000
        // and target 10100 does not seek.
        when {
            ended && atEnd -> {
                exo.seekTo(0)
                positionMs.floatValue = 0f
            }
            ended || abs(exo.currentPosition - targetPos) > 120L -> exo.seekTo(targetPos)
        }
        exo.playWhenReady = true
        exo.play()
        isPlaying.value = true
    }.onFailure {
        playbackError.value = true
        isPlaying.value = false
    }
}

private fun preparePlayback(
    audioUrl: String?,
    playbackError: MutableState<Boolean>,
    hasPrepared: MutableState<Boolean>,
    isReady: MutableState<Boolean>,
    messageId: Long,
    player: MutableState<ExoPlayer?>,
    durationMs: MutableFloatState,
    positionMs: MutableFloatState,
    isPlaying: MutableState<Boolean>,
    pendingPlay: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    context: Context,
    autoplay: Boolean = false,
) {
    // A blank URL only raises the error flag, which the subtitle then shows.
    if (audioUrl.isNullOrBlank()) {
        playbackError.value = true
        return
    }
    // An already prepared, healthy player skips setup.
    if (hasPrepared.value && !playbackError.value && isReady.value) {
        if (autoplay) {
            startPlayback(messageId, player, durationMs, positionMs, isPlaying, playbackError)
        }
        return
    }
    // The flags are set before ensurePlayer, so the listener created there sees pendingPlay when
    // READY arrives.
    if (autoplay) pendingPlay.value = true
    playbackError.value = false
    isReady.value = false
    isBuffering.value = true
    val local = player.ensurePlayer(
        audioUrl = audioUrl,
        context = context,
        messageId = messageId,
        isReady = isReady,
        isBuffering = isBuffering,
        durationMs = durationMs,
        hasPrepared = hasPrepared,
        playbackError = playbackError,
        pendingPlay = pendingPlay,
        isPlaying = isPlaying,
        positionMs = positionMs,
    ) ?: return
    runCatching {
        // A fresh or errored player in IDLE is prepared and finished by the READY callback. An
        // already READY player starts at once. While buffering, nothing is done here and
        // pendingPlay waits for READY.
        if (local.playbackState == Player.STATE_IDLE) {
            local.prepare()
        } else if (autoplay && local.playbackState == Player.STATE_READY) {
            pendingPlay.value = false
            isReady.value = true
            isBuffering.value = false
            startPlayback(messageId, player, durationMs, positionMs, isPlaying, playbackError)
        }
    }.onFailure {
        playbackError.value = true
        isBuffering.value = false
        pendingPlay.value = false
    }
}

/**
 * Whole seconds are truncated and negatives clamped, e.g. 125999 ms gives "2:05".
 */
private fun fmt(ms: Float): String {
    val s = (ms / 1000f).toInt().coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
