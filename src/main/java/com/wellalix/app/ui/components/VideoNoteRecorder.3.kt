package com.wellalix.app.ui.components

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    if (videoNoteRecorderDialogLambda77(trimBusy)) return
    val raw = videoNoteRecorderDialogLambda59(previewUri) ?: return
    player.pause()
    // Takes the larger of the stored and player durations. player.duration is negative while
    // unknown, so it is clamped to 0.
    val duration = maxOf(videoNoteRecorderDialogLambda74(previewDurationMs), player.duration.coerceAtLeast(0L))
    val start = videoNoteRecorderDialogLambda68(trimStartMs).coerceAtLeast(0L)
    val end = if (videoNoteRecorderDialogLambda71(trimEndMs) > 0L) videoNoteRecorderDialogLambda71(trimEndMs) else duration
    // Trim only if the cut exceeds 200 ms at either end. With duration 10000: start 150 and end
    // 9900 send as is, while end 9700 or start 300 trims. If duration is 200 ms or less, the end
    // range is empty and only start can trigger trimming.
    val needTrim = !skipTrimApply && duration > 0L && (start > 200L || (end in 1..<(duration - 200L)))
    if (!needTrim) {
        videoNoteRecorderDialogLambda60(previewUri, null)
        videoNoteRecorderDialogLambda57(inPreview, false)
        videoNoteRecorderDialogDeliverRecordedFile(
            recordingSegments, appContext, elapsedBeforeCurrentSegmentMs, latestOnRecorded, raw,
        )
        return
    }
    videoNoteRecorderDialogLambda78(trimBusy, true)
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            trimVideo(appContext, raw, start, end, duration)
        }
        // Cleared back on the scope's dispatcher once the IO work ends, whether trimming succeeded
        // or not.
        videoNoteRecorderDialogLambda78(trimBusy, false)
        if (result != null) {
            // The original file is deleted only after a successful trim.
            runCatching { raw.delete() }
            videoNoteRecorderDialogLambda60(previewUri, null)
            videoNoteRecorderDialogLambda57(inPreview, false)
            videoNoteRecorderDialogDeliverRecordedFile(
                recordingSegments, appContext, elapsedBeforeCurrentSegmentMs, latestOnRecorded, result,
            )
        } else {
            // If trimming fails, the error is shown but the untrimmed file is still delivered.
            videoNoteRecorderDialogLambda18(error, "Не удалось обрезать видео")
            videoNoteRecorderDialogLambda60(previewUri, null)
            videoNoteRecorderDialogLambda57(inPreview, false)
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
    if (videoNoteRecorderDialogLambda20(recording) && !videoNoteRecorderDialogLambda86(flipping) && !videoNoteRecorderDialogLambda83(resumeAfterFlip)) {
        return
    }
    if (!videoNoteRecorderDialogLambda86(flipping) && videoNoteRecorderDialogLambda32(finishRequested)) return
    if (!videoNoteRecorderDialogLambda14(ready)) return
    // Reset before each start. The same flag is handed to this recording's finalize runnable.
    finalizingOnce.set(false)
    val vc = videoNoteRecorderDialogLambda96(videoCapture) ?: return
    val file = File(appContext.cacheDir, "vnote_${System.currentTimeMillis()}.mp4")
    videoNoteRecorderDialogLambda103(outputFile, file)
    // При flip-переключении камеры сохраняем ранее накопленный сегмент записи.
    val carryingSegments = videoNoteRecorderDialogLambda86(flipping) || videoNoteRecorderDialogLambda83(resumeAfterFlip)
    // A fresh recording resets gestures, flags, elapsed time and segments. A flip restart keeps
    // them so the note spans all segments.
    if (!carryingSegments) {
        videoNoteRecorderDialogLambda48(sendRecordingAfterFinalize, true)
        videoNoteRecorderDialogLambda51(dismissRecordingAfterFinalize, false)
        videoNoteRecorderDialogLambda36(cancelZone, false)
        videoNoteRecorderDialogLambda39(lockedUi, false)
        lockedFlag.set(false)
        cancelledFlag.set(false)
        videoNoteRecorderDialogLambda42(liftPx, 0f)
        videoNoteRecorderDialogLambda90(elapsedBeforeCurrentSegmentMs, 0L)
        recordingSegments.clear()
    }
    videoNoteRecorderDialogLambda87(flipping, false)
    val outputOptions = FileOutputOptions.Builder(file).build()
    try {
        // Any failure while preparing or starting, including one caused by enabling audio, is
        // handled by the catch below.
        val pending = vc.output.prepareRecording(appContext, outputOptions).withAudioEnabled()
        videoNoteRecorderDialogLambda100(activeRecording, pending.start(mainExecutor) { event ->
            if (event is VideoRecordEvent.Finalize) {
                val recordedFile = videoNoteRecorderDialogLambda102(outputFile)
                // The segment length is 0 when no start time was stored. For example, 4000 ms from
                // earlier segments plus a segment started at 100000 and finalized at 103500 gives
                // 7500.
                val segmentDuration = if (videoNoteRecorderDialogLambda23(recordingStartedAtMs) > 0L) {
                    android.os.SystemClock.elapsedRealtime() - videoNoteRecorderDialogLambda23(recordingStartedAtMs)
                } else 0L
                val totalDuration = videoNoteRecorderDialogLambda89(elapsedBeforeCurrentSegmentMs) + segmentDuration
                // These flags are read when Finalize arrives, so later changes to them do not
                // affect this recording's outcome.
                val mayDeliver = videoNoteRecorderDialogLambda47(sendRecordingAfterFinalize)
                val mayDismiss = videoNoteRecorderDialogLambda50(dismissRecordingAfterFinalize)
                val mayFlip = videoNoteRecorderDialogLambda80(flipAfterFinalize)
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
        videoNoteRecorderDialogLambda24(recordingStartedAtMs, android.os.SystemClock.elapsedRealtime())
        videoNoteRecorderDialogLambda21(recording, true)
    } catch (e: Exception) {
        // Снимаем все «заморозки».
        file.delete()
        videoNoteRecorderDialogLambda103(outputFile, null)
        finalizingOnce.set(false)
        videoNoteRecorderDialogLambda87(flipping, false)
        videoNoteRecorderDialogLambda81(flipAfterFinalize, false)
        videoNoteRecorderDialogLambda84(resumeAfterFlip, false)
        videoNoteRecorderDialogLambda21(recording, false)
        videoNoteRecorderDialogLambda18(error, e.message ?: "Не удалось начать запись")
    }
}
