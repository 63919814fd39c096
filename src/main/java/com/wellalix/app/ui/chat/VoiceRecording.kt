package com.wellalix.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.VoicePreviewBar
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.roundToInt

/**
 * The microphone through MediaRecorder: AAC in an MP4 file in the cache, the "audio/mp4" that voice
 * messages go out as.
 */
internal class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    /** Opens the microphone; false when it can't be had (a call or another app holds it). */
    fun start(): Boolean {
        val out = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = out
            true
        } catch (e: Exception) {
            runCatching { r.release() }
            out.delete()
            false
        }
    }

    /** The loudest level since the last call, 0..1. */
    fun level(): Float = (runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0) / 32767f).coerceIn(0f, 1f)

    /** Ends the recording: its file, or null when nothing usable was written. */
    fun stop(): File? {
        val r = recorder ?: return null
        recorder = null
        val stopped = runCatching { r.stop() }.isSuccess
        runCatching { r.release() }
        val f = file ?: return null
        file = null
        if (stopped && f.length() > 0L) return f
        f.delete()
        return null
    }
}

/**
 * The composer's voice messages. The mic button records while held ([recordingGestures]):
 * letting go sends the recording at once, a slide left cancels it, a slide up locks it; a locked
 * recording runs on until its bar stops it into [VoicePreviewBar] (listen, discard or send) or
 * cancels it; the hints say why nothing went out. A short tap switches the button to video notes:
 * held then, it opens the video-note recorder, which records while the finger stays down.
 * [recording] and [recordingStartedAt] are the chat's, shared with the video-note recorder.
 */
internal class VoiceComposer(
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val uploadingMedia: MutableState<Boolean>,
    private val replyingTo: MutableState<MessageDto?>,
    private val recording: MutableState<Boolean>,
    private val recordingStartedAt: MutableLongState,
    private val showVideoNoteRecorder: MutableState<Boolean>,
    private val videoNoteAutoStart: MutableState<Boolean>,
    private val videoNoteExternalStop: MutableState<Boolean>,
    private val askMicrophone: () -> Unit,
) {
    /** The button records video notes instead of voice. */
    private val videoMode = mutableStateOf(false)
    /** This composer's own recording (the chat's [recording] also counts the video-note recorder). */
    private val active = mutableStateOf(false)
    private val locked = mutableStateOf(false)
    private val slideOffsetPx = mutableFloatStateOf(0f)
    private val slideHint = mutableStateOf(false)
    private val previewFile = mutableStateOf<File?>(null)
    private val amplitudes = mutableStateOf<List<Float>>(emptyList())
    private var recorder: VoiceRecorder? = null

    /** The gesture's start: false (nothing recorded) without the microphone or while a file is busy. */
    fun start(): Boolean {
        if (recording.value || uploadingMedia.value || previewFile.value != null) return false
        if (videoMode.value) {
            return openVideoNoteRecorder(
                viewModel, showVideoNoteRecorder, videoNoteAutoStart, videoNoteExternalStop, recording, recordingStartedAt, hold = true,
            )
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            askMicrophone()
            scope.launch { notifyMicrophoneRequired(snackbarHostState) }
            return false
        }
        val r = VoiceRecorder(context)
        if (!r.start()) {
            scope.launch { showMicBusyHint(snackbarHostState) }
            return false
        }
        recorder = r
        amplitudes.value = emptyList()
        locked.value = false
        active.value = true
        recording.value = true
        recordingStartedAt.longValue = System.currentTimeMillis()
        viewModel.setRecordingActivity("voice", true)
        return true
    }

    /** Ends the recording (if any) and the chat's recording state; the file, when one was written. */
    fun finish(): File? {
        val r = recorder ?: return null
        recorder = null
        active.value = false
        recording.value = false
        locked.value = false
        recordingStartedAt.longValue = 0L
        viewModel.setRecordingActivity("voice", false)
        return r.stop()
    }

    fun cancel() {
        if (recorder == null) return
        finish()?.delete()
        scope.launch { showRecordCancelledHint(snackbarHostState) }
    }

    /**
     * Released (or the locked bar's stop): too short a recording only says to hold, one the
     * microphone heard nothing in (it stays mute a moment after a call) is dropped with a warning.
     */
    fun stop() {
        if (recorder == null) return
        val toPreview = locked.value
        val amps = amplitudes.value
        val file = finish()
        when {
            file == null -> scope.launch { showRecordFailedHint(snackbarHostState) }
            amps.size < MIN_SAMPLES -> {
                file.delete()
                scope.launch { showHoldToRecordHint(snackbarHostState) }
            }
            amps.all { it < SILENT_LEVEL } -> {
                file.delete()
                scope.launch { showMicSilentWarning(snackbarHostState) }
            }
            toPreview -> previewFile.value = file
            else -> scope.launch {
                sendVoiceMessageOnRelease(viewModel, file, snackbarHostState, amps, uploadingMedia, replyingTo, previewFile, amplitudes)
            }
        }
    }

    private fun sendPreview() {
        val file = previewFile.value ?: return
        val amps = amplitudes.value
        previewFile.value = null
        scope.launch { sendVoiceMessage(viewModel, file, snackbarHostState, amps, uploadingMedia, replyingTo, previewFile, amplitudes) }
    }

    private fun discardPreview() {
        previewFile.value?.delete()
        previewFile.value = null
        amplitudes.value = emptyList()
    }

    /** The mic button at the composer's end (while the text is empty). */
    @Composable
    fun MicButton() {
        val density = LocalDensity.current
        val haptic = LocalHapticFeedback.current
        val latestStart = rememberUpdatedState<() -> Boolean> { start() }
        val latestToggle = rememberUpdatedState<() -> Unit> { videoMode.value = !videoMode.value }
        // In video mode the recorder follows the finger itself (its window's touches): a release
        // or a cancel only tells it the press is over, and a lock is its own.
        val latestLocked = rememberUpdatedState<(Boolean) -> Unit> { if (!videoMode.value) locked.value = it }
        val latestCancel = rememberUpdatedState<() -> Unit> { if (videoMode.value) videoNoteExternalStop.value = true else cancel() }
        val latestStop = rememberUpdatedState<() -> Unit> { if (videoMode.value) videoNoteExternalStop.value = true else stop() }
        val isLocked = locked.value
        Box(
            Modifier.size(40.dp).pointerInput(isLocked) {
                recordingGestures(
                    isLocked, density, haptic, latestStart, latestToggle, slideOffsetPx, slideHint,
                    latestLocked, latestCancel, latestStop,
                )
            },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (videoMode.value) Icons.Default.Videocam else Icons.Default.Mic,
                contentDescription = if (videoMode.value) "Видеокружок" else "Голосовое сообщение",
                tint = if (active.value) RecordingRed else brandAccent,
            )
        }
    }

    /** Above the composer: the running recording (time, slide hint, or the locked bar's buttons) or the preview. */
    @Composable
    fun Bars() {
        LaunchedEffect(active.value) {
            while (active.value) {
                recorder?.let { amplitudes.value = amplitudes.value + it.level() }
                delay(SAMPLE_MS)
            }
        }
        previewFile.value?.let { file ->
            VoicePreviewBar(file, amplitudes.value, onDiscard = { discardPreview() }, onSend = { sendPreview() })
        }
        if (!active.value) return
        val latestCancel = rememberUpdatedState<() -> Unit> { cancel() }
        val latestStop = rememberUpdatedState<() -> Unit> { stop() }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Canvas(Modifier.size(18.dp), onDraw = recordingRing(RecordingRed.value.toLong()))
            val sec = (amplitudes.value.size * SAMPLE_MS / 1000).toInt()
            Text("%d:%02d".format(sec / 60, sec % 60), Modifier.padding(start = 8.dp))
            Spacer(Modifier.weight(1f))
            if (locked.value) {
                TextButton(onClick = CancelRecordingTap(latestCancel), content = ChatCancelLabel.cancelButtonLabel)
                IconButton(onClick = StopRecordingTap(latestStop)) {
                    Icon(Icons.Default.Stop, contentDescription = "Остановить запись", tint = RecordingRed)
                }
            } else {
                Text(
                    if (slideHint.value) "Отпустите — запись отменится" else "‹ Влево — отмена, вверх — закрепить",
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.offset { IntOffset(slideOffsetPx.floatValue.roundToInt(), 0) },
                )
            }
        }
    }

    private companion object {
        const val SAMPLE_MS = 100L
        /** Shorter than half a second is a press, not a message. */
        const val MIN_SAMPLES = 5
        /** A level under this (of 1) is the microphone's own hiss. */
        const val SILENT_LEVEL = 0.002f
        val RecordingRed = Color(0xFFE53935)
    }
}

/** The chat's [VoiceComposer]; a recording still running when the chat closes is dropped. */
@Composable
internal fun rememberVoiceComposer(
    viewModel: ChatViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    uploadingMedia: MutableState<Boolean>,
    replyingTo: MutableState<MessageDto?>,
    recording: MutableState<Boolean>,
    recordingStartedAt: MutableLongState,
    showVideoNoteRecorder: MutableState<Boolean>,
    videoNoteAutoStart: MutableState<Boolean>,
    videoNoteExternalStop: MutableState<Boolean>,
): VoiceComposer {
    val context = LocalContext.current
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val voice = remember(viewModel) {
        VoiceComposer(
            context.applicationContext, viewModel, scope, snackbarHostState, uploadingMedia, replyingTo,
            recording, recordingStartedAt, showVideoNoteRecorder, videoNoteAutoStart, videoNoteExternalStop,
        ) { micPermission.launch(Manifest.permission.RECORD_AUDIO) }
    }
    DisposableEffect(voice) { onDispose { voice.finish()?.delete() } }
    return voice
}

/**
 * A video note, from the attach sheet or from the mic button held in video mode ([hold]: the
 * recorder starts at once and the finger's release ends it): the recorder opens, and the peer sees
 * a note being recorded. False while something else records.
 */
internal fun openVideoNoteRecorder(
    viewModel: ChatViewModel,
    showVideoNoteRecorder: MutableState<Boolean>,
    videoNoteAutoStart: MutableState<Boolean>,
    videoNoteExternalStop: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    recordingStartedAt: MutableLongState,
    hold: Boolean,
): Boolean {
    if (recording.value) return false
    videoNoteAutoStart.value = hold
    videoNoteExternalStop.value = false
    showVideoNoteRecorder.value = true
    recording.value = true
    recordingStartedAt.longValue = System.currentTimeMillis()
    viewModel.setRecordingActivity("video_note", true)
    return true
}
