/*
 * Packages one video recording event together with the recorder's shared flags and Compose state
 * so the event can be handled later as a Runnable. When run executes, it forwards every captured
 * value unchanged to onVideoNoteRecordEvent. Plain values such as event, elapsed, forceStop,
 * canLock, wasCancelled and hasFlipped are fixed when the runnable is built. The atomic flags and
 * mutable states are shared references, so the handler reads and changes their values as they
 * stand when run executes, not as they were at construction.
 */
package com.wellalix.app.ui.components

import android.content.Context
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * run passes each constructor parameter by name to onVideoNoteRecordEvent. A parameter added to
 * that function without a default must therefore also be added here, both as a constructor
 * parameter and in the call inside run.
 */
internal class VideoNoteRecorderRunnable(
    private val finishingGate: AtomicBoolean,
    private val outputFile: File,
    private val event: VideoRecordEvent,
    private val elapsed: Long,
    private val forceStop: Boolean,
    private val recordedFiles: MutableList<File>,
    private val lockedRef: AtomicBoolean,
    private val cancelRef: AtomicBoolean,
    private val previewPlayer: ExoPlayer,
    private val canLock: Boolean,
    private val wasCancelled: Boolean,
    private val hasFlipped: Boolean,
    private val flipping: MutableState<Boolean>,
    private val cancelArmed: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val activeRecording: MutableState<Recording?>,
    private val locked: MutableState<Boolean>,
    private val flipAfterFinalize: MutableState<Boolean>,
    private val resumeAfterFlip: MutableState<Boolean>,
    private val starting: MutableState<Boolean>,
    private val stopping: MutableState<Boolean>,
    private val processing: MutableState<Boolean>,
    private val previewReady: MutableState<Boolean>,
    private val slideXDp: MutableFloatState,
    private val status: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val showHint: MutableState<Boolean>,
    private val progress: MutableFloatState,
    private val startTimeMs: MutableLongState,
    private val lastTickMs: MutableLongState,
    private val maxDurationMs: MutableLongState,
    private val context: Context,
    private val isFrontCamera: MutableState<Boolean>,
    private val torchOn: MutableState<Boolean>,
    private val showPermissionDialog: MutableState<Boolean>,
    private val hasPermission: MutableState<Boolean>,
    private val recordingSinceMs: MutableLongState,
    private val isPaused: MutableState<Boolean>,
    private val recordingLabel: State<String>,
    private val hintText: State<String>,
) : Runnable {
    // Nothing here switches threads, so the handler runs on whichever thread executes this
    // Runnable, and any thread requirement it has falls on the caller.
    override fun run() {
        onVideoNoteRecordEvent(
            finishingGate = finishingGate,
            outputFile = outputFile,
            event = event,
            elapsed = elapsed,
            forceStop = forceStop,
            recordedFiles = recordedFiles,
            lockedRef = lockedRef,
            cancelRef = cancelRef,
            previewPlayer = previewPlayer,
            canLock = canLock,
            wasCancelled = wasCancelled,
            hasFlipped = hasFlipped,
            flipping = flipping,
            cancelArmed = cancelArmed,
            recording = recording,
            activeRecording = activeRecording,
            locked = locked,
            flipAfterFinalize = flipAfterFinalize,
            resumeAfterFlip = resumeAfterFlip,
            starting = starting,
            stopping = stopping,
            processing = processing,
            previewReady = previewReady,
            slideXDp = slideXDp,
            status = status,
            errorMessage = errorMessage,
            showHint = showHint,
            progress = progress,
            startTimeMs = startTimeMs,
            lastTickMs = lastTickMs,
            maxDurationMs = maxDurationMs,
            context = context,
            isFrontCamera = isFrontCamera,
            torchOn = torchOn,
            showPermissionDialog = showPermissionDialog,
            hasPermission = hasPermission,
            recordingSinceMs = recordingSinceMs,
            isPaused = isPaused,
            recordingLabel = recordingLabel,
            hintText = hintText
        )
    }
}
