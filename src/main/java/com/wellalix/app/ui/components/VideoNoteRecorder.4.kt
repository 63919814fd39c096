package com.wellalix.app.ui.components

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import java.io.File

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

private fun setSlideXDp(state: MutableFloatState, value: Float) {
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
