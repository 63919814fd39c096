package com.wellalix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import android.content.Context
import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.video.Recording
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.util.MediaMerge
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Fixed white tint: these icons ignore the theme's content colour in any theme.
 */
private val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Удалить",
        tint = Color.White,
    )
}

private val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Закрыть",
        tint = Color.White,
    )
}

/**
 * Each icon carries its own contentDescription for screen readers.
 */
private val flipCameraIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.FlipCameraAndroid,
        contentDescription = "Камера",
        tint = Color.White,
    )
}

// Helpers for the video note recorder dialog: stopping or pausing a recording, switching the
// camera, toggling the torch and delivering the recorded file.

internal fun stopRecording(
    pauseOnly: Boolean,
    stopGate: AtomicBoolean,
    recordingActive: AtomicBoolean,
    startRequested: AtomicBoolean,
    recordButtonDown: MutableState<Boolean>,
    activeRecording: MutableState<Recording?>,
    onFinalize: State<() -> Unit>,
    armed: MutableState<Boolean>,
    camera: MutableState<Camera?>,
    torchOn: MutableState<Boolean>,
    torchUnavailable: MutableState<Boolean>,
    torchState: MutableState<Boolean>,
    recordingStartElapsed: MutableLongState,
    totalRecordedMs: MutableLongState,
    stoppingUi: MutableState<Boolean>,
    requestStartActive: MutableState<Boolean>,
    lockedActive: MutableState<Boolean>,
    pauseActive: MutableState<Boolean>,
    cancelAfterStop: MutableState<Boolean>,
    cancelProgress: MutableFloatState,
    markPaused: Boolean,
    markRequestStart: Boolean = !markPaused,
    cancelActive: Boolean = markPaused && !pauseOnly,
    isPause: Boolean = false,
    keepCaptureMode: Boolean = false,
) {
    // Only the caller that flips the gate from false to true goes on, so repeated or overlapping
    // stop calls return here. The gate is released below only on the nothing-to-stop path.
    if (!stopGate.compareAndSet(false, true)) return
    // With the button up and no recording there is nothing to stop. The session is still finalized
    // unless this is a pause or markRequestStart is false.
    if (!recordButtonDown.value && activeRecording.value == null) {
        stopGate.set(false)
        if (markRequestStart && !isPause) onFinalize.value()
        return
    }
    armed.value = true
    // The torch is switched off before stopping, and any failure from the camera control is
    // ignored.
    runCatching { camera.value?.cameraControl?.enableTorch(false) }
    torchOn.value = false

    if (isPause) {
        torchUnavailable.value = true
        torchState.value = true
        // Add the length of the segment that just ended to the running total.
        val segmentMs = if (recordingStartElapsed.longValue > 0L) {
            SystemClock.elapsedRealtime() - recordingStartElapsed.longValue
        } else 0L
        totalRecordedMs.longValue += segmentMs
        stoppingUi.value = false
        requestStartActive.value = false
        lockedActive.value = false
    } else {
        stoppingUi.value = markPaused
        requestStartActive.value = markRequestStart
        // Kept in capture mode (a released hold), the clip goes out without the preview.
        lockedActive.value = cancelActive && !keepCaptureMode
        pauseActive.value = false
        cancelAfterStop.value = false
        recordingActive.set(false)
        startRequested.set(false)
        cancelProgress.floatValue = 0f
    }
    // The recording is cleared before stop() is called, so a later call finds null and cannot stop
    // it twice.
    val recording = activeRecording.value
    activeRecording.value = null
    if (!isPause) recordButtonDown.value = false
    recording?.stop()
}

/**
 * Switches the camera. While a recording is running, the current segment is stopped as a
 * pause instead; otherwise the lens facing is flipped.
 */
private fun flipCameraDuringRecording(
    cameraUnavailable: MutableState<Boolean>,
    micUnavailable: MutableState<Boolean>,
    unsupportedCamera: MutableState<Boolean>,
    camera: MutableState<Camera?>,
    torchOn: MutableState<Boolean>,
    torchUnavailable: MutableState<Boolean>,
    torchState: MutableState<Boolean>,
    lensFacing: MutableState<Boolean>,
    hasFrontCamera: Boolean,
    stopGate: AtomicBoolean,
    recordingActive: AtomicBoolean,
    startRequested: AtomicBoolean,
    activeRecording: MutableState<Recording?>,
    onFinalize: State<() -> Unit>,
    recordingStartElapsed: MutableLongState,
    totalRecordedMs: MutableLongState,
    stoppingUi: MutableState<Boolean>,
    requestStartActive: MutableState<Boolean>,
    lockedActive: MutableState<Boolean>,
    pauseActive: MutableState<Boolean>,
    cancelAfterStop: MutableState<Boolean>,
    cancelProgress: MutableFloatState,
) {
    if (cameraUnavailable.value || micUnavailable.value || unsupportedCamera.value) return

    runCatching { camera.value?.cameraControl?.enableTorch(false) }
    torchOn.value = false

    // A running recording is ended through the pause path.
    if (!torchUnavailable.value && torchState.value) {
        stopRecording(
            pauseOnly = hasFrontCamera,
            stopGate,
            recordingActive,
            startRequested,
            torchState,
            activeRecording,
            onFinalize,
            torchUnavailable,
            camera,
            torchOn,
            micUnavailable,
            cameraUnavailable,
            recordingStartElapsed,
            totalRecordedMs,
            stoppingUi,
            requestStartActive,
            lockedActive,
            pauseActive,
            cancelAfterStop,
            cancelProgress,
            markPaused = false,
            markRequestStart = false,
            isPause = true,
        )
        return
    }
    // The lens is flipped only when both flags are false.
    if (torchState.value || torchUnavailable.value) return
    lensFacing.value = !lensFacing.value
}

private fun toggleTorch(
    cameraUnavailable: MutableState<Boolean>,
    unsupportedCamera: MutableState<Boolean>,
    camera: MutableState<Camera?>,
    torchOn: MutableState<Boolean>,
    torchUnavailable: MutableState<Boolean>,
    torchState: MutableState<String?>
) {
    if (cameraUnavailable.value || unsupportedCamera.value) return
    val cameraRef = camera.value ?: return
    val next = !torchOn.value
    // The torch state is only updated if enableTorch does not throw.
    val result = runCatching {
        cameraRef.cameraControl.enableTorch(next)
        true
    }
    if (result.isSuccess) {
        torchOn.value = next
        torchUnavailable.value = true
    } else if (!torchUnavailable.value) {
        torchState.value = "Фонарик недоступен на этой камере"
    }
}

private fun deliverRecordedFile(
    segments: MutableList<File>,
    context: Context,
    totalRecordedMs: MutableLongState,
    onRecorded: State<(File) -> Unit>,
    latestFile: File
) {
    // This takes a copy first, because clear() empties the caller's list.
    val previous = segments.toList()
    segments.clear()
    totalRecordedMs.longValue = 0L
    val result = when {
        previous.isEmpty() -> latestFile
        else -> {
            val merged = File(context.cacheDir, "rec_merged_${System.currentTimeMillis()}.mp4")
            val all = previous + latestFile
            // If the merge returns null (MediaMerge has then removed its partial file), the latest
            // segment is delivered alone and the earlier segments stay on disk. For example, two
            // earlier parts plus the latest make three merge inputs.
            val output = MediaMerge.mergeMp4Segments(all, merged)
            if (output != null) previous.forEach { runCatching { it.delete() } }
            output ?: latestFile
        }
    }
    // The last segment is only kept when it is the file being delivered.
    if (result !== latestFile) {
        runCatching { latestFile.delete() }
    }
    onRecorded.value(result)
}

private fun sendPreviewWithOptionalTrim(
    player: ExoPlayer,
    skipTrimApply: Boolean,
    scope: CoroutineScope,
    trimBusy: MutableState<Boolean>,
    previewUri: MutableState<File?>,
    previewDurationMs: MutableLongState,
    trimStartMs: MutableLongState,
    trimEndMs: MutableLongState,
    inPreview: MutableState<Boolean>,
    recordingSegments: MutableList<File>,
    appContext: Context,
    elapsedBeforeCurrentSegmentMs: MutableLongState,
    latestOnRecorded: State<(File) -> Unit>,
    error: MutableState<String?>
) {
    if (readTrimBusy(trimBusy)) return
    val raw = readPreviewFile(previewUri) ?: return
    player.pause()
    // Takes the larger of the stored and player durations. player.duration is negative while
    // unknown, so it is clamped to 0.
    val duration = maxOf(readPreviewDurationMs(previewDurationMs), player.duration.coerceAtLeast(0L))
    val start = readTrimStartMs(trimStartMs).coerceAtLeast(0L)
    val end = if (readTrimEndMs(trimEndMs) > 0L) readTrimEndMs(trimEndMs) else duration
    // Trim only if the cut exceeds 200 ms at either end. With duration 10000: start 150 and end
    // 9900 send as is, while end 9700 or start 300 trims. If duration is 200 ms or less, the end
    // range is empty and only start can trigger trimming.
    val needTrim = !skipTrimApply && duration > 0L && (start > 200L || (end in 1..<(duration - 200L)))
    if (!needTrim) {
        writePreviewFile(previewUri, null)
        writeInPreview(inPreview, false)
        videoNoteRecorderDialogDeliverRecordedFile(
            recordingSegments, appContext, elapsedBeforeCurrentSegmentMs, latestOnRecorded, raw,
        )
        return
    }
    writeTrimBusy(trimBusy, true)
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            trimVideo(appContext, raw, start, end, duration)
        }
        // Cleared back on the scope's dispatcher once the IO work ends, whether trimming succeeded
        // or not.
        writeTrimBusy(trimBusy, false)
        if (result != null) {
            // The original file is deleted only after a successful trim.
            runCatching { raw.delete() }
            writePreviewFile(previewUri, null)
            writeInPreview(inPreview, false)
            videoNoteRecorderDialogDeliverRecordedFile(
                recordingSegments, appContext, elapsedBeforeCurrentSegmentMs, latestOnRecorded, result,
            )
        } else {
            // If trimming fails, the error is shown but the untrimmed file is still delivered.
            writeError(error, "Не удалось обрезать видео")
            writePreviewFile(previewUri, null)
            writeInPreview(inPreview, false)
            videoNoteRecorderDialogDeliverRecordedFile(
                recordingSegments, appContext, elapsedBeforeCurrentSegmentMs, latestOnRecorded, raw,
            )
        }
    }
}
internal fun startRecording(
    finalizingOnce: AtomicBoolean,
    appContext: Context,
    lockedFlag: AtomicBoolean,
    cancelledFlag: AtomicBoolean,
    recordingSegments: MutableList<File>,
    mainExecutor: ExecutorService,
    recording: MutableState<Boolean>,
    flipping: MutableState<Boolean>,
    resumeAfterFlip: MutableState<Boolean>,
    finishRequested: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    videoCapture: MutableState<VideoCapture<Recorder>?>,
    outputFile: MutableState<File?>,
    sendRecordingAfterFinalize: MutableState<Boolean>,
    dismissRecordingAfterFinalize: MutableState<Boolean>,
    cancelZone: MutableState<Boolean>,
    lockedUi: MutableState<Boolean>,
    liftPx: MutableFloatState,
    elapsedBeforeCurrentSegmentMs: MutableLongState,
    recordingStartedAtMs: MutableLongState,
    flipAfterFinalize: MutableState<Boolean>,
    previewPlayer: ExoPlayer,
    skipTrimApply: Boolean,
    activeRecording: MutableState<Recording?>,
    stopToPreviewAfterFinalize: MutableState<Boolean>,
    frontCamera: MutableState<Boolean>,
    previewUri: MutableState<File?>,
    inPreview: MutableState<Boolean>,
    previewIsPlaying: MutableState<Boolean>,
    previewProgress: MutableFloatState,
    trimStartMs: MutableLongState,
    trimEndMs: MutableLongState,
    previewDurationMs: MutableLongState,
    camera: MutableState<Camera?>,
    torchSupported: MutableState<Boolean>,
    torchEnabled: MutableState<Boolean>,
    error: MutableState<String?>,
    latestOnDismiss: State<() -> Unit>,
    latestOnRecorded: State<(File) -> Unit>,
) {
    // Запись уже идёт и это не перезапуск после переворота камеры.
    if (readRecording(recording) && !readFlipping(flipping) && !readResumeAfterFlip(resumeAfterFlip)) {
        return
    }
    if (!readFlipping(flipping) && readFinishing(finishRequested)) return
    if (!readReady(ready)) return
    // Reset before each start. The same flag is handed to this recording's finalize runnable.
    finalizingOnce.set(false)
    val vc = readVideoCapture(videoCapture) ?: return
    val file = File(appContext.cacheDir, "vnote_${System.currentTimeMillis()}.mp4")
    writeOutputFile(outputFile, file)
    // При flip-переключении камеры сохраняем ранее накопленный сегмент записи.
    val carryingSegments = readFlipping(flipping) || readResumeAfterFlip(resumeAfterFlip)
    // A fresh recording resets gestures, flags, elapsed time and segments. A flip restart keeps
    // them so the note spans all segments.
    if (!carryingSegments) {
        writeSendOnFinalize(sendRecordingAfterFinalize, true)
        writeDismissOnFinalize(dismissRecordingAfterFinalize, false)
        writeCancelArmed(cancelZone, false)
        writeLocked(lockedUi, false)
        lockedFlag.set(false)
        cancelledFlag.set(false)
        writeSlideXDp(liftPx, 0f)
        writeElapsedBeforeSegment(elapsedBeforeCurrentSegmentMs, 0L)
        recordingSegments.clear()
    }
    writeFlipping(flipping, false)
    val outputOptions = FileOutputOptions.Builder(file).build()
    try {
        // Any failure while preparing or starting, including one caused by enabling audio, is
        // handled by the catch below.
        val pending = vc.output.prepareRecording(appContext, outputOptions).withAudioEnabled()
        writeActiveRecording(activeRecording, pending.start(mainExecutor) { event ->
            if (event is VideoRecordEvent.Finalize) {
                val recordedFile = readOutputFile(outputFile)
                // The segment length is 0 when no start time was stored. For example, 4000 ms from
                // earlier segments plus a segment started at 100000 and finalized at 103500 gives
                // 7500.
                val segmentDuration = if (readRecordStartMs(recordingStartedAtMs) > 0L) {
                    android.os.SystemClock.elapsedRealtime() - readRecordStartMs(recordingStartedAtMs)
                } else 0L
                val totalDuration = readElapsedBeforeSegment(elapsedBeforeCurrentSegmentMs) + segmentDuration
                // These flags are read when Finalize arrives, so later changes to them do not
                // affect this recording's outcome.
                val mayDeliver = readSendOnFinalize(sendRecordingAfterFinalize)
                val mayDismiss = readDismissOnFinalize(dismissRecordingAfterFinalize)
                val mayFlip = readFlipAfterFinalize(flipAfterFinalize)
                // The finalize runnable is posted to the main-thread executor, not run on
                // mainExecutor where this callback fires.
                ContextCompat.getMainExecutor(appContext).execute {
                    finalizeRecordingRunnable(
                        finalizingOnce, recordedFile, event, totalDuration, mayFlip,
                        recordingSegments, lockedFlag, cancelledFlag, previewPlayer, mayDeliver, mayDismiss,
                        skipTrimApply,
                        activeRecording, finishRequested, stopToPreviewAfterFinalize, flipAfterFinalize,
                        outputFile, recording, frontCamera, resumeAfterFlip, flipping,
                        cancelZone, lockedUi, liftPx, previewUri, inPreview,
                        previewIsPlaying, previewProgress, trimStartMs, trimEndMs, previewDurationMs,
                        appContext, camera, torchSupported, torchEnabled, ready,
                        elapsedBeforeCurrentSegmentMs, error, latestOnDismiss, latestOnRecorded,
                    ).run()
                }
            }
        })
        // The start time and recording flag are set only after start() returns, so a throwing
        // start leaves them unchanged.
        writeRecordStartMs(recordingStartedAtMs, android.os.SystemClock.elapsedRealtime())
        writeRecording(recording, true)
    } catch (e: Exception) {
        // Снимаем все «заморозки».
        file.delete()
        writeOutputFile(outputFile, null)
        finalizingOnce.set(false)
        writeFlipping(flipping, false)
        writeFlipAfterFinalize(flipAfterFinalize, false)
        writeResumeAfterFlip(resumeAfterFlip, false)
        writeRecording(recording, false)
        writeError(error, e.message ?: "Не удалось начать запись")
    }
}

/**
 * Clips shorter than this are discarded rather than previewed or delivered.
 */
private const val MinClipMs = 800L

// Handles the Finalize event of a recording segment: continues after a camera flip,
// opens the trim/send preview, delivers the clip, or cleans up.
private fun onRecordingFinalized(
    finalizing: java.util.concurrent.atomic.AtomicBoolean,
    outputFile: java.io.File?,
    finish: VideoRecordEvent,
    elapsedMs: Long,
    continueAfterFlip: Boolean,
    recordingSegments: MutableList<java.io.File>,
    lockedRef: java.util.concurrent.atomic.AtomicBoolean,
    cancelRef: java.util.concurrent.atomic.AtomicBoolean,
    previewPlayer: androidx.media3.exoplayer.ExoPlayer,
    reportResult: Boolean,
    dismissWhenDone: Boolean,
    dismissWhenCancelled: Boolean,
    activeRecording: MutableState<Recording?>,
    finalizingState: MutableState<Boolean>,
    richPreviewOnFinalize: MutableState<Boolean>,
    flipAfterFinalize: MutableState<Boolean>,
    outputFileState: MutableState<java.io.File?>,
    recording: MutableState<Boolean>,
    frontCamera: MutableState<Boolean>,
    resumeAfterFlip: MutableState<Boolean>,
    flipping: MutableState<Boolean>,
    cancelArmed: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    slideXDp: MutableFloatState,
    previewFile: MutableState<java.io.File?>,
    inPreview: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>,
    previewProgress: MutableFloatState,
    trimStartMs: MutableLongState,
    trimEndMs: MutableLongState,
    previewDurationMs: MutableLongState,
    context: android.content.Context,
    camera: MutableState<androidx.camera.core.Camera?>,
    torchAvailable: MutableState<Boolean>,
    torchOn: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    elapsedBeforeSegment: androidx.compose.runtime.MutableLongState,
    error: MutableState<String?>,
    latestOnDismiss: State<() -> Unit>,
    latestOnRecorded: State<(java.io.File) -> Unit>
): Unit {
    // These are cleared before any branch, including the early flip return, so a new recording can
    // start whatever the outcome.
    setActiveRecording(activeRecording, null)
    setFinishing(finalizingState, false)
    finalizing.set(false)
        val file = outputFile
        // A file of 1000 bytes or less counts as no output, the same as a missing one.
        val ok = file != null && file.exists() && file.length() > 1000L
        // The cast assumes the caller only passes a Finalize event; any other event type throws
        // here. A preview needs the preview flag, a usable file, no error and at least MinClipMs
        // of recording.
        val usePreview = getPreviewOnFinalize(richPreviewOnFinalize) && ok && !(finish as androidx.camera.video.VideoRecordEvent.Finalize).hasError() && elapsedMs >= MinClipMs
        // A flip that ends a good segment keeps it, leaves recording true and returns before the
        // reset below. If that segment failed, the flip is abandoned and the normal stop or
        // cleanup path runs instead.
        if (continueAfterFlip && ok && !(finish as androidx.camera.video.VideoRecordEvent.Finalize).hasError()) { // Camera session is between segments.
            setFlipAfterFinalize(flipAfterFinalize, false)
            recordingSegments.add(file!!)
            setOutputFile(outputFileState, null)
            setRecording(recording, true)
            setFrontCamera(frontCamera, !getFrontCamera(frontCamera)) // next bind
            // This tells the next camera bind to start the following segment with the toggled
            // lens.
            setResumeAfterFlip(resumeAfterFlip, true)
            return
        }
        // Every outcome other than a flip continuation ends the gesture, so lock, cancel and slide
        // state return to rest.
        setRecording(recording, false)
        setFlipping(flipping, false)
        setFlipAfterFinalize(flipAfterFinalize, false)
        setCancelArmed(cancelArmed, false)
        setLocked(locked, false)
        lockedRef.set(false)
        cancelRef.set(false)
        setSlideXDp(slideXDp, 0f)
        if (usePreview) {
            setPreviewFile(previewFile, file)
            setInPreview(inPreview, true)
            setPreviewPlaying(previewPlaying, false)
            setPreviewProgress(previewProgress, 0f)
            setTrimStartMs(trimStartMs, 0L)
            setTrimEndMs(trimEndMs, 0L)
            setPreviewDurationMs(previewDurationMs, 0L)
            // The camera is released while the clip plays in preview. A failure to unbind is
            // ignored so the preview still opens.
            runCatching { androidx.camera.lifecycle.ProcessCameraProvider.getInstance(context).get().unbindAll() }
            setCamera(camera, null)
            setTorchAvailable(torchAvailable, false)
            setTorchOn(torchOn, false)
            setReady(ready, false)
            previewPlayer.setMediaItem(androidx.media3.common.MediaItem.fromUri(android.net.Uri.fromFile(file!!)))
            previewPlayer.prepare()
        } else if (reportResult && !(finish as androidx.camera.video.VideoRecordEvent.Finalize).hasError() && ok && elapsedMs >= MinClipMs) { deliverRecordedFile(recordingSegments, context, elapsedBeforeSegment, latestOnRecorded, file!!) } else { // Cancel/too-short cleanup; end owning flow.
            // Cleanup deletes this file and every earlier segment, then resets the carried-over
            // elapsed time to 0.
            file?.delete(); setOutputFile(outputFileState, null)
            for (f in recordingSegments) { runCatching { f.delete() } }
            recordingSegments.clear()
            setElapsedBeforeSegment(elapsedBeforeSegment, 0L)
            // An error is shown only when a result was expected; a plain cancel stays silent.
            if ((finish as androidx.camera.video.VideoRecordEvent.Finalize).hasError() && reportResult) { setError(error, (finish as androidx.camera.video.VideoRecordEvent.Finalize).cause?.message ?: "Ошибка записи кружка") }
            if (dismissWhenDone || dismissWhenCancelled) getLatestOnDismiss(latestOnDismiss)()
        }
    }

    // CameraX bind used by camera setup.
    private fun bindCamera(
        context: android.content.Context,
        lowQ: Boolean,
        owner: androidx.lifecycle.LifecycleOwner,
        flipping: androidx.compose.runtime.MutableState<Boolean>,
        resumeAfterFlip: androidx.compose.runtime.MutableState<Boolean>,
        ready: androidx.compose.runtime.MutableState<Boolean>,
        torchOn: androidx.compose.runtime.MutableState<Boolean>,
        camera: androidx.compose.runtime.MutableState<androidx.camera.core.Camera?>,
        videoCapture: androidx.compose.runtime.MutableState<androidx.camera.video.VideoCapture<androidx.camera.video.Recorder>?>,
        torchAvailable: androidx.compose.runtime.MutableState<Boolean>,
        error: androidx.compose.runtime.MutableState<String?>,
        previewView: androidx.camera.view.PreviewView,
        desiredFront: Boolean
    ) {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                val provider = future.get()
                // During a flip or resume, ready stays false until the new bind succeeds.
                if (getFlipping(flipping) || getResumeAfterFlip(resumeAfterFlip)) setReady(ready, false)
                // All earlier use cases are unbound first, so the new preview and capture bind
                // from a clean state.
                provider.unbindAll()
                // The torch is switched off because the newly bound camera starts without it.
                setTorchOn(torchOn, false)

                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val qualitySelector = androidx.camera.video.QualitySelector.from(
                    if (lowQ) androidx.camera.video.Quality.SD else androidx.camera.video.Quality.HD,
                )
                // Bit rate in bits per second, for example 4,000,000 × 10 s ÷ 8 is about 5 MB for
                // a 10 s HD clip.
                val bitRate = if (lowQ) 1_200_000 else 4_000_000
                val recorder = Recorder.Builder()
                    .setQualitySelector(qualitySelector)
                    .setTargetVideoEncodingBitRate(bitRate)
                    .build()
                val vc = androidx.camera.video.VideoCapture.withOutput(recorder)

                val selector = if (desiredFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                // If the requested lens is absent, or the check throws, the other lens is used.
                val finalSelector = if (runCatching { provider.hasCamera(selector) }.getOrDefault(false)) selector
                else (if (desiredFront) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA)

                val cam = provider.bindToLifecycle(owner, finalSelector, preview, vc)
                setCamera(camera, cam)
                setVideoCapture(videoCapture, vc)
                // Torch availability follows the requested lens, so a front request that fell back
                // to the back camera reports no torch.
                setTorchAvailable(torchAvailable, !desiredFront && cam.cameraInfo.hasFlashUnit())
                setReady(ready, true)
                setError(error, null)
            } catch (e: Exception) {
                // A failed bind leaves no camera and no torch, so controls that depend on them
                // stay off.
                setError(error, e.message ?: "Не удалось открыть камеру")
                setReady(ready, false)
                setCamera(camera, null)
                setTorchAvailable(torchAvailable, false)
            }
        }, ContextCompat.getMainExecutor(context))
    }

// Accessors for the recorder's state holders.
private fun setCamera(state: MutableState<Camera?>, value: Camera?) {
    state.value = value
}

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setElapsedMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setRecordStartMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setRecordProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

internal fun setSlideXDp(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setPreviewFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setPreviewProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setTrimStartMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setTrimEndMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setPreviewDurationMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setElapsedBeforeSegment(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun getRingProgress(state: State<Float>): Float = state.value

private fun setVideoCapture(state: MutableState<VideoCapture<Recorder>?>, value: VideoCapture<Recorder>?) {
    state.value = value
}

private fun setActiveRecording(state: MutableState<Recording?>, value: Recording?) {
    state.value = value
}

private fun setOutputFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setPreviewView(state: MutableState<PreviewView?>, value: PreviewView?) {
    state.value = value
}

private fun getLatestOnDismiss(state: State<() -> Unit>): () -> Unit = state.value

private fun getLatestOnRecorded(state: State<(File) -> Unit>): (File) -> Unit = state.value

// The dialog's state accessors (the recorder's helpers above and the gesture, touch and cleanup
// classes read and write its state through them).
internal fun isReady(state: State<Boolean>): Boolean = state.value
internal fun setReady(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isFinishing(state: State<Boolean>): Boolean = state.value
internal fun setFinishing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isRecording(state: State<Boolean>): Boolean = state.value
internal fun setRecording(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isLocked(state: State<Boolean>): Boolean = state.value
internal fun setLocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setCancelArmed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isFlipping(state: State<Boolean>): Boolean = state.value
internal fun getFlipping(state: State<Boolean>): Boolean = state.value
internal fun setFlipping(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isFlipAfterFinalize(state: State<Boolean>): Boolean = state.value
internal fun setFlipAfterFinalize(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isResumeAfterFlip(state: State<Boolean>): Boolean = state.value
internal fun getResumeAfterFlip(state: State<Boolean>): Boolean = state.value
internal fun setResumeAfterFlip(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getFrontCamera(state: State<Boolean>): Boolean = state.value
internal fun setFrontCamera(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getPreviewOnFinalize(state: State<Boolean>): Boolean = state.value
internal fun setInPreview(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPreviewPlaying(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setTorchAvailable(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setTorchOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getActiveRecording(state: State<Recording?>): Recording? = state.value

// The same accessors under the names startRecording and the preview's send use.
private fun readReady(ready: State<Boolean>) = ready.value
private fun writeError(error: MutableState<String?>, value: String?) { error.value = value }
private fun readRecording(recording: State<Boolean>) = recording.value
private fun writeRecording(recording: MutableState<Boolean>, value: Boolean) { recording.value = value }
private fun readRecordStartMs(startedAt: MutableLongState) = startedAt.longValue
private fun writeRecordStartMs(startedAt: MutableLongState, value: Long) { startedAt.longValue = value }
private fun readFinishing(finishing: State<Boolean>) = finishing.value
private fun writeCancelArmed(cancelArmed: MutableState<Boolean>, value: Boolean) { cancelArmed.value = value }
private fun writeLocked(locked: MutableState<Boolean>, value: Boolean) { locked.value = value }
private fun writeSlideXDp(slideXDp: MutableFloatState, value: Float) { slideXDp.floatValue = value }
private fun readSendOnFinalize(sendOnFinalize: State<Boolean>) = sendOnFinalize.value
private fun writeSendOnFinalize(sendOnFinalize: MutableState<Boolean>, value: Boolean) { sendOnFinalize.value = value }
private fun readDismissOnFinalize(dismissOnFinalize: State<Boolean>) = dismissOnFinalize.value
private fun writeDismissOnFinalize(dismissOnFinalize: MutableState<Boolean>, value: Boolean) { dismissOnFinalize.value = value }
private fun writeInPreview(inPreview: MutableState<Boolean>, value: Boolean) { inPreview.value = value }
private fun readPreviewFile(previewFile: State<File?>) = previewFile.value
private fun writePreviewFile(previewFile: MutableState<File?>, value: File?) { previewFile.value = value }
private fun readTrimStartMs(trimStartMs: MutableLongState) = trimStartMs.longValue
private fun readTrimEndMs(trimEndMs: MutableLongState) = trimEndMs.longValue
private fun readPreviewDurationMs(previewDurationMs: MutableLongState) = previewDurationMs.longValue
private fun readTrimBusy(trimBusy: State<Boolean>) = trimBusy.value
private fun writeTrimBusy(trimBusy: MutableState<Boolean>, value: Boolean) { trimBusy.value = value }
private fun readFlipAfterFinalize(flipAfterFinalize: State<Boolean>) = flipAfterFinalize.value
private fun writeFlipAfterFinalize(flipAfterFinalize: MutableState<Boolean>, value: Boolean) { flipAfterFinalize.value = value }
private fun readResumeAfterFlip(resumeAfterFlip: State<Boolean>) = resumeAfterFlip.value
private fun writeResumeAfterFlip(resumeAfterFlip: MutableState<Boolean>, value: Boolean) { resumeAfterFlip.value = value }
private fun readFlipping(flipping: State<Boolean>) = flipping.value
private fun writeFlipping(flipping: MutableState<Boolean>, value: Boolean) { flipping.value = value }
private fun readElapsedBeforeSegment(elapsedBeforeSegment: MutableLongState) = elapsedBeforeSegment.longValue
private fun writeElapsedBeforeSegment(elapsedBeforeSegment: MutableLongState, value: Long) { elapsedBeforeSegment.longValue = value }
private fun readVideoCapture(videoCapture: State<VideoCapture<Recorder>?>) = videoCapture.value
private fun writeActiveRecording(activeRecording: MutableState<Recording?>, value: Recording?) { activeRecording.value = value }
private fun readOutputFile(outputFile: State<File?>) = outputFile.value
private fun writeOutputFile(outputFile: MutableState<File?>, value: File?) { outputFile.value = value }
private fun videoNoteRecorderDialogDeliverRecordedFile(
    segments: MutableList<File>, context: Context, totalRecordedMs: MutableLongState, onRecorded: State<(File) -> Unit>, latestFile: File,
) = deliverRecordedFile(segments, context, totalRecordedMs, onRecorded, latestFile)

/** A recording's Finalize event, handled later on the main thread (onRecordingFinalized). */
private fun finalizeRecordingRunnable(
    finalizing: AtomicBoolean, outputFile: File?, finish: VideoRecordEvent, elapsedMs: Long, continueAfterFlip: Boolean,
    recordingSegments: MutableList<File>, lockedRef: AtomicBoolean, cancelRef: AtomicBoolean, previewPlayer: ExoPlayer,
    reportResult: Boolean, dismissWhenDone: Boolean, dismissWhenCancelled: Boolean, activeRecording: MutableState<Recording?>,
    finalizingState: MutableState<Boolean>, richPreviewOnFinalize: MutableState<Boolean>, flipAfterFinalize: MutableState<Boolean>,
    outputFileState: MutableState<File?>, recording: MutableState<Boolean>, frontCamera: MutableState<Boolean>,
    resumeAfterFlip: MutableState<Boolean>, flipping: MutableState<Boolean>, cancelArmed: MutableState<Boolean>,
    locked: MutableState<Boolean>, slideXDp: MutableFloatState, previewFile: MutableState<File?>, inPreview: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>, previewProgress: MutableFloatState, trimStartMs: MutableLongState,
    trimEndMs: MutableLongState, previewDurationMs: MutableLongState, context: Context, camera: MutableState<Camera?>,
    torchAvailable: MutableState<Boolean>, torchOn: MutableState<Boolean>, ready: MutableState<Boolean>,
    elapsedBeforeSegment: MutableLongState, error: MutableState<String?>, latestOnDismiss: State<() -> Unit>,
    latestOnRecorded: State<(File) -> Unit>,
): Runnable = Runnable {
    onRecordingFinalized(
        finalizing, outputFile, finish, elapsedMs, continueAfterFlip, recordingSegments, lockedRef, cancelRef, previewPlayer,
        reportResult, dismissWhenDone, dismissWhenCancelled, activeRecording, finalizingState, richPreviewOnFinalize,
        flipAfterFinalize, outputFileState, recording, frontCamera, resumeAfterFlip, flipping, cancelArmed, locked, slideXDp,
        previewFile, inPreview, previewPlaying, previewProgress, trimStartMs, trimEndMs, previewDurationMs, context, camera,
        torchAvailable, torchOn, ready, elapsedBeforeSegment, error, latestOnDismiss, latestOnRecorded,
    )
}

/**
 * The video-note recorder: the front camera in a circle; holding the button records (a
 * slide left cancels, a slide up locks, then a tap on the button stops), letting go delivers the
 * note through [onRecorded]. With [autoStart] the recording starts as soon as the camera is ready
 * while the finger still rests on the composer's button: the window's touches (VideoNoteTouchCallback)
 * then steer it, and [externalStop] ends it. [onDismiss] closes the recorder without a note.
 */
@androidx.compose.runtime.Composable
fun VideoNoteRecorderDialog(
    autoStart: Boolean,
    externalStop: Boolean,
    onDismiss: () -> Unit,
    onRecorded: (File) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val appContext = context.applicationContext
    val owner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    val latestOnDismiss = androidx.compose.runtime.rememberUpdatedState(onDismiss)
    val latestOnRecorded = androidx.compose.runtime.rememberUpdatedState(onRecorded)
    fun <T> state(v: T) = androidx.compose.runtime.mutableStateOf(v)
    val s = androidx.compose.runtime.remember { RecorderState() }
    val finishingGate = androidx.compose.runtime.remember { AtomicBoolean(false) }
    val lockedRef = androidx.compose.runtime.remember { AtomicBoolean(false) }
    val cancelRef = androidx.compose.runtime.remember { AtomicBoolean(false) }
    val segments = androidx.compose.runtime.remember { mutableListOf<File>() }
    val cameraExecutor = androidx.compose.runtime.remember { java.util.concurrent.Executors.newSingleThreadExecutor() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val previewPlayer = androidx.compose.runtime.remember { com.wellalix.app.media.ExoPlayerCache.buildPlayer(context, forVideoNote = true) }
    val previewView = androidx.compose.runtime.remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    androidx.compose.runtime.DisposableEffect(Unit) {
        VideoNoteRecorderCleanup(this, cameraExecutor, s.activeRecording, previewPlayer, context)
    }
    val start: () -> Unit = {
        startRecording(
            finishingGate, appContext, lockedRef, cancelRef, segments, cameraExecutor, s.recording, s.flipping,
            s.resumeAfterFlip, s.finishing, s.ready, s.videoCapture, s.outputFile, s.sendOnFinalize, s.dismissOnFinalize,
            s.cancelArmed, s.locked, s.slideXDp, s.elapsedBeforeSegment, s.startedAt, s.flipAfterFinalize, previewPlayer,
            autoStart, s.activeRecording, s.previewOnFinalize, s.frontCamera, s.previewFile, s.inPreview, s.previewPlaying,
            s.previewProgress, s.trimStartMs, s.trimEndMs, s.previewDurationMs, s.camera, s.torchAvailable, s.torchOn,
            s.error, latestOnDismiss, latestOnRecorded,
        )
    }
    val stop: (Boolean, Boolean) -> Unit = { send, keepCaptureMode ->
        stopRecording(
            true, finishingGate, lockedRef, cancelRef, s.recording, s.activeRecording, latestOnDismiss, s.finishing,
            s.camera, s.torchOn, s.flipAfterFinalize, s.flipping, s.startedAt, s.elapsedBeforeSegment, s.sendOnFinalize,
            s.dismissOnFinalize, s.previewOnFinalize, s.cancelArmed, s.locked, s.slideXDp, send, keepCaptureMode = keepCaptureMode,
        )
    }
    val stopAction = androidx.compose.runtime.remember { java.util.concurrent.atomic.AtomicReference(stop) }
    stopAction.set(stop)
    // The camera and the microphone are asked for first; without them the circle says so.
    val needed = arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
    val granted = androidx.compose.runtime.remember {
        state(needed.all { ContextCompat.checkSelfPermission(context, it) == android.content.pm.PackageManager.PERMISSION_GRANTED })
    }
    val askPermissions = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        granted.value = needed.all { result[it] == true }
        if (!granted.value) s.error.value = "Нужны камера и микрофон"
    }
    androidx.compose.runtime.LaunchedEffect(Unit) { if (!granted.value) askPermissions.launch(needed) }
    // (Re)binds the camera for the lens asked for; a flip's next segment starts once it is bound.
    androidx.compose.runtime.LaunchedEffect(s.frontCamera.value, granted.value) {
        if (!granted.value) return@LaunchedEffect
        bindCamera(
            context, false, owner, s.flipping, s.resumeAfterFlip, s.ready, s.torchOn, s.camera, s.videoCapture,
            s.torchAvailable, s.error, previewView, s.frontCamera.value,
        )
    }
    val autoStarted = androidx.compose.runtime.remember { state(false) }
    androidx.compose.runtime.LaunchedEffect(s.ready.value, s.videoCapture.value) {
        if (!s.ready.value) return@LaunchedEffect
        if (s.resumeAfterFlip.value) {
            start()
            s.resumeAfterFlip.value = false
        } else if (autoStart && !autoStarted.value) {
            autoStarted.value = true
            start()
        }
    }
    androidx.compose.runtime.LaunchedEffect(externalStop) {
        if (externalStop && !lockedRef.get()) stop(!cancelRef.get(), true)
    }
    // With autoStart the finger is on the chat's window, not the dialog's: its touches steer the recording.
    val activity = generateSequence(context) { (it as? android.content.ContextWrapper)?.baseContext }
        .filterIsInstance<android.app.Activity>().firstOrNull()
    androidx.compose.runtime.DisposableEffect(autoStart, activity) {
        val window = activity?.window
        if (!autoStart || window == null) return@DisposableEffect onDispose { }
        val previous = window.callback
        val wrapper = VideoNoteTouchCallback(
            previous, kotlin.jvm.internal.Ref.BooleanRef(), kotlin.jvm.internal.Ref.FloatRef(), kotlin.jvm.internal.Ref.FloatRef(),
            with(density) { 72.dp.toPx() }, with(density) { 64.dp.toPx() }, activity, cancelRef, lockedRef, finishingGate, density,
            s.flipping, s.cancelArmed, s.slideXDp, s.recording, s.activeRecording, s.locked, stopAction, s.flipAfterFinalize,
            s.resumeAfterFlip,
        )
        window.callback = wrapper
        WindowCallbackRestore(window, wrapper, previous)
    }
    androidx.compose.ui.window.Dialog(
        onDismissRequest = { if (s.recording.value) stop(false, true) else onDismiss() },
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
    ) {
        VideoNoteRecorderContent(
            s, previewView,
            recordButton = Modifier.pointerInput(Unit) {
                val cancelPx = 72.dp.toPx()
                val lockPx = 64.dp.toPx()
                awaitEachGesture {
                    if (lockedRef.get()) {
                        // A locked recording: the next tap stops it and delivers the note.
                        awaitFirstDown().consume()
                        StopRecordingAction(
                            true, finishingGate, lockedRef, cancelRef, s.recording, s.activeRecording, latestOnDismiss,
                            s.finishing, s.camera, s.torchOn, s.flipAfterFinalize, s.flipping, s.startedAt,
                            s.elapsedBeforeSegment, s.sendOnFinalize, s.dismissOnFinalize, s.previewOnFinalize, s.cancelArmed,
                            s.locked, s.slideXDp,
                        )(androidx.compose.ui.geometry.Offset.Zero)
                        return@awaitEachGesture
                    }
                    awaitRecordingGesture(
                        cancelPx, lockPx, density, lockedRef, s.ready, s.finishing, finishingGate, appContext, cancelRef,
                        segments, cameraExecutor, s.recording, s.flipping, s.resumeAfterFlip, s.videoCapture, s.outputFile,
                        s.sendOnFinalize, s.dismissOnFinalize, s.cancelArmed, s.locked, s.slideXDp, s.elapsedBeforeSegment,
                        s.startedAt, s.flipAfterFinalize, previewPlayer, autoStart, s.activeRecording, s.previewOnFinalize,
                        s.frontCamera, s.previewFile, s.inPreview, s.previewPlaying, s.previewProgress, s.trimStartMs,
                        s.trimEndMs, s.previewDurationMs, s.camera, s.torchAvailable, s.torchOn, s.error, latestOnDismiss,
                        latestOnRecorded, circular = true,
                    )
                }
            },
            onClose = { if (s.recording.value) stop(false, true) else onDismiss() },
            previewPlayer = previewPlayer,
            // the preview's send trims the note when its ends were moved; its delete drops it
            onSendPreview = {
                sendPreviewWithOptionalTrim(
                    previewPlayer, false, scope, s.trimBusy, s.previewFile, s.previewDurationMs, s.trimStartMs, s.trimEndMs,
                    s.inPreview, segments, appContext, s.elapsedBeforeSegment, latestOnRecorded, s.error,
                )
            },
            onDropPreview = {
                previewPlayer.stop()
                s.previewFile.value?.delete()
                segments.forEach { it.delete() }
                segments.clear()
                onDismiss()
            },
            onFlip = {
                flipCameraDuringRecording(
                    s.flipping, s.flipAfterFinalize, s.lensFixed, s.camera, s.torchOn, s.finishing, s.recording,
                    s.frontCamera, true, finishingGate, lockedRef, cancelRef, s.activeRecording, latestOnDismiss, s.startedAt,
                    s.elapsedBeforeSegment, s.sendOnFinalize, s.dismissOnFinalize, s.previewOnFinalize, s.cancelArmed,
                    s.locked, s.slideXDp,
                )
            },
        )
    }
}

/** The recorder dialog's state, one holder for each value the helpers above take. */
private class RecorderState {
    val ready = androidx.compose.runtime.mutableStateOf(false)
    val finishing = androidx.compose.runtime.mutableStateOf(false)
    val recording = androidx.compose.runtime.mutableStateOf(false)
    val flipping = androidx.compose.runtime.mutableStateOf(false)
    val resumeAfterFlip = androidx.compose.runtime.mutableStateOf(false)
    val flipAfterFinalize = androidx.compose.runtime.mutableStateOf(false)
    val frontCamera = androidx.compose.runtime.mutableStateOf(true)
    val videoCapture = androidx.compose.runtime.mutableStateOf<VideoCapture<Recorder>?>(null)
    val activeRecording = androidx.compose.runtime.mutableStateOf<Recording?>(null)
    val camera = androidx.compose.runtime.mutableStateOf<Camera?>(null)
    val outputFile = androidx.compose.runtime.mutableStateOf<File?>(null)
    val sendOnFinalize = androidx.compose.runtime.mutableStateOf(false)
    val dismissOnFinalize = androidx.compose.runtime.mutableStateOf(false)
    val previewOnFinalize = androidx.compose.runtime.mutableStateOf(false)
    val cancelArmed = androidx.compose.runtime.mutableStateOf(false)
    val locked = androidx.compose.runtime.mutableStateOf(false)
    val slideXDp = androidx.compose.runtime.mutableFloatStateOf(0f)
    val elapsedBeforeSegment = androidx.compose.runtime.mutableLongStateOf(0L)
    val startedAt = androidx.compose.runtime.mutableLongStateOf(0L)
    val previewFile = androidx.compose.runtime.mutableStateOf<File?>(null)
    val inPreview = androidx.compose.runtime.mutableStateOf(false)
    val previewPlaying = androidx.compose.runtime.mutableStateOf(false)
    val previewProgress = androidx.compose.runtime.mutableFloatStateOf(0f)
    val trimStartMs = androidx.compose.runtime.mutableLongStateOf(0L)
    val trimEndMs = androidx.compose.runtime.mutableLongStateOf(0L)
    val previewDurationMs = androidx.compose.runtime.mutableLongStateOf(0L)
    val trimBusy = androidx.compose.runtime.mutableStateOf(false)
    val torchAvailable = androidx.compose.runtime.mutableStateOf(false)
    val torchOn = androidx.compose.runtime.mutableStateOf(false)
    val error = androidx.compose.runtime.mutableStateOf<String?>(null)
    /** A device with one lens: the flip button does nothing. */
    val lensFixed = androidx.compose.runtime.mutableStateOf(false)
}

/** The circle with the camera's picture, the recording's time and ring, and the buttons. */
@androidx.compose.runtime.Composable
private fun VideoNoteRecorderContent(
    s: RecorderState,
    previewView: PreviewView,
    recordButton: Modifier,
    onClose: () -> Unit,
    previewPlayer: ExoPlayer,
    onSendPreview: () -> Unit,
    onDropPreview: () -> Unit,
    onFlip: () -> Unit,
) {
    if (s.inPreview.value) return VideoNotePreviewContent(s, previewPlayer, onSendPreview, onDropPreview)
    val elapsedMs = androidx.compose.runtime.remember { androidx.compose.runtime.mutableLongStateOf(0L) }
    androidx.compose.runtime.LaunchedEffect(s.recording.value) {
        while (s.recording.value) {
            elapsedMs.longValue = s.elapsedBeforeSegment.longValue +
                if (s.startedAt.longValue > 0L) SystemClock.elapsedRealtime() - s.startedAt.longValue else 0L
            kotlinx.coroutines.delay(100)
        }
        if (!s.recording.value) elapsedMs.longValue = 0L
    }
    androidx.compose.foundation.layout.Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        androidx.compose.foundation.layout.Box(
            Modifier.size(280.dp).clip(androidx.compose.foundation.shape.CircleShape).background(Color(0xFF222222)),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            androidx.compose.ui.viewinterop.AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            s.error.value?.let { androidx.compose.material3.Text(it, color = Color.White, modifier = Modifier.padding(24.dp)) }
        }
        androidx.compose.foundation.Canvas(Modifier.size(296.dp)) {
            val w = 4.dp.toPx()
            drawArc(
                color = if (s.cancelArmed.value) Color(0xFFE53935) else Color.White, startAngle = -90f,
                sweepAngle = 360f * (elapsedMs.longValue / MaxNoteMs.toFloat()).coerceIn(0f, 1f), useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(w / 2, w / 2),
                size = androidx.compose.ui.geometry.Size(size.width - w, size.height - w),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = w),
            )
        }
        val sec = elapsedMs.longValue / 1000
        androidx.compose.material3.Text(
            if (s.locked.value) "%d:%02d · нажмите, чтобы отправить".format(sec / 60, sec % 60)
            else if (s.recording.value) "%d:%02d · ‹ влево — отмена".format(sec / 60, sec % 60)
            else "Удерживайте кнопку для записи",
            color = Color.White,
            modifier = Modifier.align(androidx.compose.ui.Alignment.TopCenter).padding(top = 64.dp)
                .offset(x = s.slideXDp.floatValue.dp),
        )
        androidx.compose.foundation.layout.Row(
            Modifier.align(androidx.compose.ui.Alignment.BottomCenter).fillMaxWidth().padding(bottom = 48.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            androidx.compose.material3.IconButton(onClick = onClose, content = closeIcon)
            androidx.compose.foundation.layout.Box(
                recordButton.size(72.dp).clip(androidx.compose.foundation.shape.CircleShape)
                    .background(if (s.recording.value) Color(0xFFE53935) else Color.White)
                    .semantics { contentDescription = "Записать видеосообщение" },
            )
            androidx.compose.material3.IconButton(onClick = onFlip, content = flipCameraIcon)
        }
    }
}

/** The ring fills over a minute, the longest note the recorder shows progress for. */
private const val MaxNoteMs = 60_000L

/**
 * A stopped locked note before it goes out: it plays in the circle, the slider moves its start
 * and end (trimmed on send when moved), send delivers it, delete drops it.
 */
@androidx.compose.runtime.Composable
private fun VideoNotePreviewContent(s: RecorderState, previewPlayer: ExoPlayer, onSend: () -> Unit, onDrop: () -> Unit) {
    androidx.compose.runtime.DisposableEffect(previewPlayer) {
        val listener = VideoNoteRecorderListener(s.previewPlaying, previewPlayer, s.previewProgress)
        previewPlayer.addListener(listener)
        PreviewListenerDisposable(previewPlayer, listener)
    }
    androidx.compose.runtime.LaunchedEffect(s.previewPlaying.value) {
        while (s.previewPlaying.value) {
            val duration = previewPlayer.duration.coerceAtLeast(0L)
            s.previewDurationMs.longValue = duration
            if (duration > 0L) s.previewProgress.floatValue = previewPlayer.currentPosition.toFloat() / duration
            // playback stops at the trimmed end
            if (s.trimEndMs.longValue > 0L && previewPlayer.currentPosition >= s.trimEndMs.longValue) previewPlayer.pause()
            kotlinx.coroutines.delay(50)
        }
    }
    androidx.compose.foundation.layout.Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        androidx.compose.ui.viewinterop.AndroidView(
            factory = { ctx -> android.view.TextureView(ctx).apply { surfaceTextureListener = VideoNoteSurfaceListener(previewPlayer, this) } },
            modifier = Modifier.size(280.dp).clip(androidx.compose.foundation.shape.CircleShape),
        )
        s.error.value?.let {
            androidx.compose.material3.Text(it, color = Color.White, modifier = Modifier.align(androidx.compose.ui.Alignment.TopCenter).padding(top = 64.dp))
        }
        androidx.compose.foundation.layout.Column(
            Modifier.align(androidx.compose.ui.Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        ) {
            val duration = s.previewDurationMs.longValue.coerceAtLeast(1L).toFloat()
            val end = if (s.trimEndMs.longValue > 0L) s.trimEndMs.longValue.toFloat() else duration
            androidx.compose.material3.RangeSlider(
                value = s.trimStartMs.longValue.toFloat().coerceAtMost(end)..end,
                onValueChange = { r -> s.trimStartMs.longValue = r.start.toLong(); s.trimEndMs.longValue = r.endInclusive.toLong() },
                valueRange = 0f..duration,
                enabled = s.previewDurationMs.longValue > 0L && !s.trimBusy.value,
            )
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                androidx.compose.material3.IconButton(onClick = onDrop, content = deleteIcon)
                androidx.compose.material3.IconButton(onClick = {
                    if (s.previewPlaying.value) previewPlayer.pause()
                    else {
                        if (s.trimStartMs.longValue > 0L) previewPlayer.seekTo(s.trimStartMs.longValue)
                        previewPlayer.play()
                    }
                }) {
                    Icon(
                        if (s.previewPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (s.previewPlaying.value) "Пауза" else "Воспроизвести", tint = Color.White,
                    )
                }
                androidx.compose.material3.IconButton(onClick = onSend, enabled = !s.trimBusy.value) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = Color.White)
                }
            }
        }
    }
}
