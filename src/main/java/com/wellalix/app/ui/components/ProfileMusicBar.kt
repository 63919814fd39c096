/*
 * Shows one user's profile track as a compact player bar and, in editable mode, lets the owner
 * upload, replace or delete it. reload fetches the track description into music. The stream URL
 * derived from it selects a cached player. A listener copies the play state and duration from the
 * player into Compose state, and a polling effect copies the position while playback runs. Picking
 * a file sends its bytes to the upload manager, whose state flow drives the progress UI; a
 * finished upload triggers reload, a toast and clearResult. The seeking flag and the position
 * state go to the seek handlers, so polling stops while the slider is dragged.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.net.Uri
import com.wellalix.app.media.ProfileMusicUploadManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.wellalix.app.data.model.ProfileMusicDto
import com.wellalix.app.media.ProfileMusicPlayerCache
import com.wellalix.app.ui.gallery.GalleryApiEntryPoint
import com.wellalix.app.ui.theme.brandAccent
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Copies the picked content into a temp file in the cache directory, then passes that file and the
 * content's display name to uploadFromUriCopy. Any exception ends in a long toast instead of
 * propagating.
 */
private suspend fun uploadPickedAudio(
    context: Context,
    uri: Uri,
    manager: ProfileMusicUploadManager,
) {
    runCatching {
        val temp = File.createTempFile("pm_", ".upload", context.cacheDir)
        // A null stream reaches error() inside runCatching, so an unreadable file takes the same
        // toast path as upload failures.
        context.contentResolver.openInputStream(uri)?.use { input ->
            temp.outputStream().use { output -> input.copyTo(output) }
        } ?: error("Не удалось прочитать файл")
        // A content type the resolver does not know falls back to "audio/mpeg".
        val mime = context.contentResolver.getType(uri) ?: "audio/mpeg"
        // The type check result is not used; the file is uploaded whatever its type.
        mime.contains("mpeg") || mime.contains("mp3") || mime.contains("m4a") ||
            mime.contains("mp4") || mime.contains("wav") || mime.contains("ogg")
        manager.uploadFromUriCopy(temp, displayNameForUri(context, uri))
    }.onFailure { e ->
        withContext(Dispatchers.Main) {
            Toast.makeText(context, e.message ?: "Не удалось прочитать файл", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * userId picks whose track is loaded. editable switches to the caller's own track endpoint and
 * adds the upload controls. compact shrinks the padding and hides the seek slider.
 */
@Composable
fun ProfileMusicBar(
    userId: Long,
    editable: Boolean = false,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Hilt entry point supplies the API and the upload manager from the application context;
    // remember keeps the lookup to one per composition.
    val extras = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            GalleryApiEntryPoint::class.java,
        )
    }
    val api = remember { extras.qchatApi() }
    val uploadManager = remember { extras.profileMusicUploadManager() }
    val uploadState by uploadManager.state.collectAsState()
    // music and loading are keyed on userId, so switching users resets them to null and true.
    // playing, position and duration are not keyed and keep their values until the listener, the
    // polling effect or reload changes them.
    val musicState = remember(userId) { mutableStateOf<ProfileMusicDto?>(null) }
    var music by musicState
    var loading by remember(userId) { mutableStateOf(true) }
    var playing by remember { mutableStateOf(false) }
    // Position and seeking are kept as state objects, not only as delegates, so the seek handlers
    // read and write the same values the bar draws.
    val positionSecState = remember { mutableFloatStateOf(0f) }
    var positionSec by positionSecState
    var durationSec by remember { mutableFloatStateOf(0f) }
    val seekingState = remember { mutableStateOf(false) }
    var seeking by seekingState

    // Loads the caller's own track when editable, otherwise userId's track. Any exception becomes
    // null, which is drawn as "no track". durationSec changes only for a positive value: a
    // reported 0 keeps the previous duration.
    suspend fun reload() {
        loading = true
        val loaded = runCatching {
            if (editable) api.myProfileMusic() else api.profileMusic(userId)
        }.getOrNull()
        music = loaded
        loaded?.durationSec?.takeIf { it > 0 }?.let { durationSec = it.toFloat() }
        loading = false
    }

    val streamUrl = remember(music) { resolveMediaUrl(music?.streamUrl) }
    // The user's player comes from the cache whenever the resolved stream URL changes, and there
    // is none while no track exists.
    val player = remember(streamUrl) {
        if (streamUrl == null) null
        else ProfileMusicPlayerCache.acquire(context, userId, streamUrl)
    }

    // The listener belongs to one player. When the player changes or the bar leaves composition,
    // onDispose removes it so an old player stops writing into this bar's state.
    DisposableEffect(player) {
        if (player == null) return@DisposableEffect onDispose { }
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // player.duration is in milliseconds and is not positive while unknown; for
                // example 215000 ms becomes 215f seconds.
                if (playbackState == Player.STATE_READY && player.duration > 0) {
                    durationSec = player.duration / 1000f
                }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Restarts whenever playing or seeking flips. While playing and not seeking, it samples the
    // position every 250 ms, for example 61500 ms becomes 61.5. A drag sets seeking, which ends
    // the loop so the thumb is not pulled back.
    LaunchedEffect(player, playing, seeking) {
        if (player == null) return@LaunchedEffect
        while (playing && !seeking) {
            positionSec = (player.currentPosition / 1000f).coerceAtLeast(0f)
            delay(250)
        }
    }

    // Runs on first composition and again whenever userId or editable changes.
    LaunchedEffect(userId, editable) { reload() }

    LaunchedEffect(editable) {
        if (editable) uploadManager.resumeIfAny()
    }

    // Runs when a new upload result appears: it reloads the track, rewinds the displayed position,
    // shows a toast and then calls clearResult.
    LaunchedEffect(uploadState.result, editable) {
        if (!editable || uploadState.result == null) return@LaunchedEffect
        reload()
        positionSec = 0f
        Toast.makeText(context, "Песня загружена", Toast.LENGTH_SHORT).show()
        uploadManager.clearResult()
    }
    LaunchedEffect(uploadState.error, editable) {
        // Only a non-blank error message is shown. clearResult is then called, as on success.
        if (editable && !uploadState.error.isNullOrBlank()) {
            Toast.makeText(context, uploadState.error, Toast.LENGTH_LONG).show()
            uploadManager.clearResult()
        }
    }

    // Both "uploading" and "waiting" count as busy: the progress block shows and the pick and
    // delete chips are disabled.
    val isUploading = uploadState.status == "uploading" || uploadState.status == "waiting"
    val uploadPct = uploadState.pct

    // OpenDocument returns null when the user cancels, and then nothing happens. Otherwise the
    // upload runs on the IO dispatcher in the composition's scope.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch(Dispatchers.IO) {
            uploadPicked(context, uri, uploadManager)
        }
    }

    // While loading, only the spinner is drawn; the early return skips the rest of the bar.
    if (loading) {
        Box(modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = brandAccent)
        }
        return
    }

    // On another user's profile with no track the bar draws nothing. In editable mode it stays
    // visible so a track can be added.
    if (music == null && !editable) {
        return
    }

    // Takes the largest of the player duration, the stored duration and 1. For example, player 0
    // and stored null give 1 second, which keeps the slider range from collapsing to 0..0.
    val dur = maxOf(durationSec, music?.durationSec?.toFloat() ?: 1f, 1f)
    // hasTrack follows the stream URL in the loaded data, not whether a player exists.
    val hasTrack = music?.streamUrl != null
    GlassPanel(
        modifier.fillMaxWidth(),
        if (compact) 16.dp else 18.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (compact) 10.dp else 12.dp, vertical = if (compact) 10.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
        ) {
            if (isUploading) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp)),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = uploadState.label.ifBlank { "Загрузка трека…" },
                        color = brandAccent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(22.dp)
                            .clip(RoundedCornerShape(999.dp)),
                    ) {
                        // pct is read as 0..100 and scaled to a fraction; the percent label clamps
                        // it into 0..100.
                        LinearProgressIndicator(
                            progress = { uploadPct / 100f },
                            modifier = Modifier.fillMaxSize(),
                            color = brandAccent,
                            trackColor = brandAccent.copy(alpha = 0.15f),
                        )
                        Text(
                            text = "${uploadPct.coerceIn(0, 100)}%",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            color = Color.White,
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Playback needs both a player and a stream URL in the loaded data.
                FilledIconButton(
                    onClick = PlayPauseClick(player),
                    modifier = Modifier.size(42.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = brandAccent,
                        disabledContainerColor = brandAccent.copy(alpha = 0.35f),
                    ),
                    enabled = player != null && hasTrack,
                ) {
                    Text(if (playing) "⏸" else "▶", fontSize = 16.sp)
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        text = displayMusicTitle(music),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 15.sp,
                    )
                    if (!hasTrack && editable) {
                        Text(
                            text = "Песня не загружена — добавьте трек для профиля",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.secondary,
                            lineHeight = 16.sp,
                        )
                    } else {
                        Text(
                            text = "${fmtSec(positionSec.toInt())} / ${fmtSec(dur.toInt())}",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.secondary,
                        )
                    }
                }
                if (isUploading) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                }
            }
            if (hasTrack && !compact) {
                // The polled position is clamped so the value always lies inside valueRange.
                Slider(
                    value = positionSec.coerceIn(0f, dur),
                    onValueChange = SeekChange(seekingState, positionSecState),
                    onValueChangeFinished = SeekFinished(player, seekingState, positionSecState),
                    valueRange = 0f..dur,
                    colors = SliderDefaults.colors(
                        thumbColor = brandAccent,
                        activeTrackColor = brandAccent,
                    ),
                )
            }
            if (editable) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The button says "replace" when a track exists and "upload" when none does.
                    val btnLabel = if (hasTrack) "Заменить трек" else "Загрузить песню"
                    GlassActionChip(
                        btnLabel,
                        Modifier.weight(1f),
                        accent = !hasTrack,
                        enabled = !isUploading,
                        onClick = PickAudioClick(isUploading, picker),
                    )
                    if (hasTrack) {
                        GlassActionChip(
                            "Удалить",
                            enabled = !isUploading,
                            onClick = DeleteMusicClick(scope, api, player, musicState),
                        )
                    }
                }
            }
        }
    }
}

internal fun launchAudioPicker(picker: androidx.activity.result.ActivityResultLauncher<Array<String>>) {
    picker.launch(
        arrayOf(
            "audio/*",
            "audio/mpeg",
            "audio/mp4",
            "audio/x-m4a",
            "audio/wav",
            "audio/ogg",
        ),
    )
}

/**
 * Negative input is treated as 0; for example 125 becomes "2:05" and 59 becomes "0:59".
 */
private fun fmtSec(sec: Int): String {
    val s = sec.coerceAtLeast(0)
    val m = s / 60
    val r = s % 60
    return "%d:%02d".format(m, r)
}

/**
 * Lowercase base names that are replaced by the default title; they are compared after the
 * extension is stripped.
 */
private val genericMusicTitles = setOf(
    "test_pm",
    "profile_music",
    "test",
)

/** Короткое и понятное имя из title / имени файла. */
private fun displayMusicTitle(music: ProfileMusicDto?): String {
    // A blank title or the literal "null" falls back to the default. "Profile_Music.mp3"
    // lowercases to "profile_music" and also falls back. "Song.v2.mp3" is shown as "Song.v2".
    val raw = music?.title?.trim().orEmpty()
    if (raw.isBlank() || raw.equals("null", ignoreCase = true)) return "Моя песня"
    val base = raw.lowercase()
        .let { if ('.' in it) it.substringBeforeLast('.') else it }
    if (base in genericMusicTitles) {
        return "Моя песня"
    }
    // The extension is cut from the original-case title. If nothing is left, as with ".mp3", the
    // raw title is kept.
    return raw.substringBeforeLast('.').ifBlank { raw }
}

/**
 * Reads the whole picked file into memory, then passes the bytes, display name and MIME type to
 * upload. Any failure becomes a long toast on the main thread.
 */
private suspend fun uploadPicked(
    context: Context,
    uri: Uri,
    uploadManager: ProfileMusicUploadManager,
) {
    runCatching {
        // An unreadable stream fails the upload and is reported with a toast like other
        // failures.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Не удалось прочитать файл")
        val name = displayNameForUri(context, uri)
        // A content type the resolver does not know is sent as "audio/mpeg".
        val mime = context.contentResolver.getType(uri) ?: "audio/mpeg"
        uploadManager.upload(context, bytes, name, mime)
    }.onFailure {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, it.message ?: "Не удалось прочитать файл", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Reads DISPLAY_NAME from the first row. A null cursor, an empty result, or a null or blank name
 * all give "music.mp3".
 */
private fun displayNameForUri(context: Context, uri: Uri): String {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(0)?.trim().orEmpty().ifBlank { "music.mp3" }
            }
        }
    return "music.mp3"
}
