/*
 * Shows a full-screen camera overlay for a story, where a tap saves a JPEG photo and a hold
 * records an MP4 with audio, up to a time cap. Each result is handed to the caller as a file in
 * the cache directory. The composable owns all UI and camera state. bindCamera attaches preview,
 * ImageCapture and VideoCapture to the lifecycle and publishes the last two back into that state.
 * The shutter gesture calls takePhoto or startVideo, and stopVideo is reached from release, close,
 * back and the time cap. A shared AtomicBoolean lets one stop call per recording proceed. Capture
 * callbacks run on a single-thread executor and are reposted to the main executor before they
 * touch state.
 */
package com.wellalix.app.ui.stories

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hard cap on recording length. The progress loop stops the recording once elapsed time reaches
 * it, and the ring fills from 0 to 1 over this span, so 30 s elapsed gives progress 0.5.
 */
private const val MAX_STORY_VIDEO_MS = 60_000L
/**
 * How long a press must last before it becomes a recording. A release within this window counts as
 * a tap and takes a photo.
 */
private const val HOLD_THRESHOLD_MS = 280L
/**
 * Clips shorter than this are deleted instead of delivered. The length is measured from the
 * onRecording timestamp to the arrival of the Finalize event.
 */
private const val MIN_STORY_VIDEO_MS = 500L

@Composable
fun StoryCameraDialog(
    onDismiss: () -> Unit,
    onPhoto: (File) -> Unit,
    onVideo: (File) -> Unit
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // One executor per dialog instance receives image-saved and video-event callbacks. It is shut
    // down in onDispose.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }

    var isFront by remember { mutableStateOf(false) }
    var cameraReady by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var isRecording by remember { mutableStateOf(false) }
    var isCapturing by remember { mutableStateOf(false) }
    // 0 means no start time has been recorded yet, and the progress loop skips any value of 0 or
    // less.
    var recordingStartMs by remember { mutableLongStateOf(0L) }
    var videoProgress by remember { mutableFloatStateOf(0f) }

    var previewView by remember { mutableStateOf<PreviewView?>(null) }
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    var activeRecording by remember { mutableStateOf<Recording?>(null) }
    // Updated-state wrappers let the long-lived gesture handler, effect loop and stop calls invoke
    // the callbacks from the latest composition instead of those captured at first composition.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val currentOnPhoto by rememberUpdatedState(onPhoto)
    val currentOnVideo by rememberUpdatedState(onVideo)

    // The first stopVideo call sets this gate, and later callers (release, back, close, cap)
    // return at once. It is cleared by startVideo, by a failed start, by onSaved when the current
    // recording finalizes, and by stopVideo when there was no Recording to stop.
    val stopGate = remember { AtomicBoolean(false) }

    // Checked once when the dialog first composes. Both camera and microphone are required because
    // every recording enables audio.
    val permissionsGranted = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    // A partial grant counts as a denial, so granting only the camera still leaves the camera
    // unbound and shows the error.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        permissionsGranted.value =
            grants[android.Manifest.permission.CAMERA] == true &&
                grants[android.Manifest.permission.RECORD_AUDIO] == true
        if (!permissionsGranted.value) errorText = "Нужны камера и микрофон"
    }

    // Keyed on Unit, so the permission request is made at most once per time the dialog enters
    // composition.
    LaunchedEffect(Unit) {
        if (!permissionsGranted.value) {
            permissionLauncher.launch(arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO))
        }
    }

    // Rebinds whenever the PreviewView is first published, the lens is flipped or permission
    // arrives. bindCamera unbinds everything first, so a flip replaces the previous use cases.
    LaunchedEffect(previewView, isFront, permissionsGranted.value) {
        val view = previewView ?: return@LaunchedEffect
        if (!permissionsGranted.value) return@LaunchedEffect
        bindCamera(
            context = context,
            owner = owner,
            isFront = isFront,
            previewView = view,
            onReady = { ready -> cameraReady = ready },
            onError = { msg -> errorText = msg },
            onCaptureReady = { ic, vc ->
                imageCapture = ic
                videoCapture = vc
            }
        )
    }

    // Keyed on both values so the ticker restarts for each new recording, once onRecording has set
    // the start time.
    LaunchedEffect(isRecording, recordingStartMs) {
        // When recording is true but the start time is still 0, progress is left unchanged. It is
        // reset only when not recording.
        if (!isRecording || recordingStartMs <= 0L) {
            if (!isRecording) videoProgress = 0f
            return@LaunchedEffect
        }
        while (isRecording) {
            val elapsed = SystemClock.elapsedRealtime() - recordingStartMs
            // Progress is elapsed time over the cap, clamped to 0..1. For example, 15 000 ms
            // elapsed gives 0.25 and a quarter-circle arc.
            videoProgress = (elapsed.toFloat() / MAX_STORY_VIDEO_MS).coerceIn(0f, 1f)
            if (elapsed >= MAX_STORY_VIDEO_MS) {
                // keepOpen = true makes hitting the cap only finalize the clip. The dialog stays
                // open and delivery happens in onSaved.
                stopVideo(
                    stopGate = stopGate,
                    activeRecording = activeRecording,
                    onStopped = {
                        activeRecording = null
                        isRecording = false
                    },
                    currentOnDismiss = currentOnDismiss,
                    keepOpen = true
                )
                // onStopped has already cleared isRecording, and break leaves the loop without
                // waiting another 50 ms tick.
                break
            }
            delay(50)
        }
    }

    // While recording, back only stops the clip. With a live Recording, stopVideo never dismisses,
    // so the dialog stays open and onSaved delivers the video. Dismissal happens here only when
    // nothing is recording or no Recording object exists.
    BackHandler {
        if (isRecording) {
            stopVideo(
                stopGate = stopGate,
                activeRecording = activeRecording,
                onStopped = {
                    activeRecording = null
                    isRecording = false
                },
                currentOnDismiss = currentOnDismiss,
                keepOpen = false
            )
        } else {
            currentOnDismiss()
        }
    }

    // Teardown on leaving composition stops any recording, shuts the executor down and unbinds all
    // use cases. The unbind runs once the provider future completes; runCatching discards
    // failures.
    DisposableEffect(Unit) {
        onDispose {
            activeRecording?.stop()
            activeRecording = null
            cameraExecutor.shutdown()
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                runCatching { providerFuture.get().unbindAll() }
            }, ContextCompat.getMainExecutor(context))
        }
    }

    // The high zIndex draws the overlay above siblings in the same parent. The system-bar padding
    // keeps the buttons and hint clear of the status and navigation bars.
    Box(
        Modifier
            .fillMaxSize()
            .zIndex(120f)
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                PreviewView(it).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // COMPATIBLE mode renders through a TextureView. PreviewView mirrors the front
                    // lens itself, so update keeps scaleX at 1.
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    // Publishing the view into state is what triggers the bind effect, which is
                    // keyed on previewView.
                    previewView = this
                }
            },
            update = { view ->
                view.scaleX = 1f
            }
        )

        // Behaves the same way as back: while recording it stops the clip and leaves the dialog
        // open, and otherwise it dismisses.
        IconButton(
            onClick = {
                if (isRecording) {
                    stopVideo(
                        stopGate,
                        activeRecording,
                        {
                            activeRecording = null
                            isRecording = false
                        },
                        currentOnDismiss,
                        keepOpen = false
                    )
                } else {
                    currentOnDismiss()
                }
            },
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
                .background(Color.Black.copy(alpha = 0.45f), CircleShape)
        ) { Icon(Icons.Default.Close, null, tint = Color.White) }

        // Flipping is blocked during recording or capture, because the rebind it triggers calls
        // unbindAll and would tear down the active use cases.
        IconButton(
            onClick = {
                if (!isRecording && !isCapturing) isFront = !isFront
            },
            enabled = !isRecording && !isCapturing,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .background(Color.Black.copy(alpha = 0.45f), CircleShape)
        ) { Icon(Icons.Default.FlipCameraAndroid, null, tint = Color.White) }

        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            val hint = when {
                isRecording -> {
                    // Seconds are derived from progress, not read from the clock again. Progress
                    // 0.75 gives 45 s, shown as 0:45.
                    val sec = (videoProgress * MAX_STORY_VIDEO_MS / 1000f).toInt().coerceAtLeast(0)
                    "● %d:%02d — отпустите, чтобы сохранить".format(sec / 60, sec % 60)
                }
                isCapturing -> "Снимок…"
                else -> "Нажмите — фото · удерживайте — видео"
            }
            Text(
                hint,
                color = if (isRecording) Color(0xFFFF5252) else Color.White.copy(alpha = 0.9f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            errorText?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Color(0xFFFF8A80), fontSize = 13.sp)
            }
            Spacer(Modifier.height(18.dp))
            Box(
                Modifier.size(92.dp),
                contentAlignment = Alignment.Center
            ) {
                // Draws a faint full-circle track, then a red arc from 12 o'clock clockwise,
                // sweeping progress × 360°. The arc is inset by half the stroke width so the
                // stroke stays inside the box.
                Canvas(Modifier.fillMaxSize()) {
                    val stroke = 5.dp.toPx()
                    val inset = stroke / 2
                    drawArc(
                        color = Color.White.copy(alpha = 0.35f),
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = androidx.compose.ui.geometry.Offset(inset, inset),
                        size = androidx.compose.ui.geometry.Size(
                            size.width - stroke,
                            size.height - stroke
                        ),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = stroke,
                            cap = androidx.compose.ui.graphics.StrokeCap.Round
                        )
                    )
                    if (videoProgress > 0f) {
                        drawArc(
                            color = Color(0xFFE53935),
                            startAngle = -90f,
                            sweepAngle = videoProgress * 360f,
                            useCenter = false,
                            topLeft = androidx.compose.ui.geometry.Offset(inset, inset),
                            size = androidx.compose.ui.geometry.Size(
                                size.width - stroke,
                                size.height - stroke
                            ),
                            style = androidx.compose.ui.graphics.drawscope.Stroke(
                                width = stroke,
                                cap = androidx.compose.ui.graphics.StrokeCap.Round
                            )
                        )
                    }
                }
                Box(
                    Modifier
                        .size(72.dp)
                        .background(
                            if (isRecording) Color(0xFFE53935) else Color.White,
                            CircleShape
                        )
                        .pointerInput(cameraReady, isCapturing) {
                            // pointerInput is keyed on cameraReady and isCapturing, so the gesture
                            // loop restarts when they change. Other state such as isRecording and
                            // imageCapture is read through its delegate at the moment of use.
                            awaitEachGesture {
                                // requireUnconsumed = false lets a down that another handler has
                                // already consumed still start a press.
                                awaitFirstDown(requireUnconsumed = false)
                                // When the camera is not ready or a photo is in flight, this press
                                // is ignored and the loop waits for the next down.
                                if (!cameraReady || isCapturing) return@awaitEachGesture
                                // Короткое нажатие — фото, удержание дольше порога — видео
                                var released = false
                                // Waits up to the threshold for a release. A lift at 150 ms sets
                                // released with a non-null up and takes a photo. A cancellation
                                // inside the window sets released with a null up and does nothing.
                                // Still holding at 280 ms leaves released false and starts
                                // recording.
                                val up = withTimeoutOrNull(HOLD_THRESHOLD_MS) {
                                    waitForUpOrCancellation().also { released = true }
                                }
                                if (released) {
                                    if (up != null) {
                                        // takePhoto re-checks readiness, recording and capture
                                        // flags itself, and returns without side effects if any of
                                        // them block.
                                        takePhoto(
                                            context = context,
                                            executor = cameraExecutor,
                                            cameraReady = cameraReady,
                                            isRecording = isRecording,
                                            isCapturing = isCapturing,
                                            imageCapture = imageCapture,
                                            onSaved = { currentOnPhoto(it) },
                                            onError = { errorText = it },
                                            onCaptureStart = { isCapturing = it }
                                        )
                                    }
                                    return@awaitEachGesture
                                }
                                // Holds this gesture's Recording so onSaved can tell whether the
                                // shared state still belongs to it or to a recording started
                                // later.
                                var startedRec: Recording? = null
                                startVideo(
                                    context = context,
                                    executor = cameraExecutor,
                                    isRecording = isRecording,
                                    isCapturing = isCapturing,
                                    cameraReady = cameraReady,
                                    currentVideoCapture = videoCapture,
                                    recordingStartMs = { recordingStartMs },
                                    onRecording = { rec ->
                                        startedRec = rec
                                        activeRecording = rec
                                        recordingStartMs = SystemClock.elapsedRealtime()
                                        isRecording = true
                                        videoProgress = 0f
                                    },
                                    onSaved = { file, ev, recorded ->
                                        if (activeRecording == null || activeRecording === startedRec) {
                                            // Shared recording state is reset only if no recording
                                            // is active or the active one is this one. The gate is
                                            // cleared here so the next recording can be stopped.
                                            isRecording = false
                                            activeRecording = null
                                            stopGate.set(false)
                                            videoProgress = 0f
                                        }
                                        if (file.exists() && file.length() > 1_000L &&
                                            !ev.hasError() && recorded >= MIN_STORY_VIDEO_MS
                                        ) {
                                            // Delivered only when the file exists, is over 1 000
                                            // bytes, finalized without error and ran at least
                                            // MIN_STORY_VIDEO_MS.
                                            currentOnVideo(file)
                                        } else {
                                            // Rejected clips are deleted. An error is shown only
                                            // for finalize errors, so a clip that is too short is
                                            // dropped silently.
                                            file.delete()
                                            if (ev.hasError()) {
                                                errorText = ev.cause?.message ?: "Ошибка записи"
                                            }
                                        }
                                    },
                                    onError = { msg -> errorText = msg },
                                    stopGate = stopGate
                                )
                                // Suspends until the finger lifts or the gesture is cancelled. If
                                // the cap or a failed start has already cleared isRecording, no
                                // stop is issued.
                                waitForUpOrCancellation()
                                if (isRecording) {
                                    stopVideo(
                                        stopGate = stopGate,
                                        activeRecording = activeRecording,
                                        onStopped = {
                                            activeRecording = null
                                            isRecording = false
                                        },
                                        currentOnDismiss = currentOnDismiss,
                                        keepOpen = true
                                    )
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    if (isRecording) {
                        Box(
                            Modifier
                                .size(26.dp)
                                .background(Color.White, RoundedCornerShape(4.dp))
                        )
                    } else if (!cameraReady) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color(0xFFE53935),
                            strokeWidth = 3.dp
                        )
                    } else {
                        Box(
                            Modifier
                                .size(58.dp)
                                .background(Color(0xFFE53935), CircleShape)
                        )
                    }
                }
            }
        }
    }

}

/**
 * Runs on the main executor once the provider is available and binds preview, low-latency
 * ImageCapture and an HD Recorder to the owner's lifecycle. Success reports the use cases, ready =
 * true and a cleared error. Any exception reports a message and ready = false.
 */
private fun bindCamera(
    context: Context,
    owner: LifecycleOwner,
    isFront: Boolean,
    previewView: PreviewView,
    onReady: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onCaptureReady: (ImageCapture, VideoCapture<Recorder>) -> Unit
) {
    val providerFuture = ProcessCameraProvider.getInstance(context)
    providerFuture.addListener({
        try {
            val provider = providerFuture.get()
            // Clears whatever was bound before, so a lens flip or repeated effect replaces the use
            // cases rather than adding to them.
            provider.unbindAll()

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            val ic = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD))
                .build()
            val vc = VideoCapture.withOutput(recorder)

            val primary = if (isFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            // Falls back to the opposite lens when the requested one is absent. An exception from
            // hasCamera counts as absent.
            val selector = if (runCatching { provider.hasCamera(primary) }.getOrDefault(false)) {
                primary
            } else {
                if (isFront) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
            }

            provider.bindToLifecycle(owner, selector, preview, ic, vc)
            onCaptureReady(ic, vc)
            onReady(true)
            // Passing null clears any earlier error text after a successful bind.
            onError(null)
        } catch (e: Exception) {
            onError(e.message ?: "Не удалось открыть камеру")
            onReady(false)
        }
    }, ContextCompat.getMainExecutor(context))
}

/**
 * Saves a JPEG to a timestamped cache file, setting isCapturing for the duration so a second tap
 * or a lens flip is blocked until the result arrives.
 */
private fun takePhoto(
    context: Context,
    executor: ExecutorService,
    cameraReady: Boolean,
    isRecording: Boolean,
    isCapturing: Boolean,
    imageCapture: ImageCapture?,
    onSaved: (File) -> Unit,
    onError: (String) -> Unit,
    onCaptureStart: (Boolean) -> Unit
) {
    // Returns without touching isCapturing, so a blocked call leaves the UI state unchanged.
    if (!cameraReady || isRecording || isCapturing) return
    val ic = imageCapture ?: return
    onCaptureStart(true)
    val file = File(context.cacheDir, "story_cam_${System.currentTimeMillis()}.jpg")
    val options = ImageCapture.OutputFileOptions.Builder(file).build()
    ic.takePicture(options, executor, object : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            // The saved callback runs on the camera executor, so it is reposted to the main thread
            // before state is written and onSaved runs.
            ContextCompat.getMainExecutor(context).execute {
                onCaptureStart(false)
                onSaved(file)
            }
        }

        override fun onError(exception: ImageCaptureException) {
            ContextCompat.getMainExecutor(context).execute {
                onCaptureStart(false)
                onError(exception.message ?: "Не удалось сделать фото")
                // Removes whatever partial file the failed capture may have left.
                file.delete()
            }
        }
    })
}

/**
 * Starts an audio-enabled recording into a timestamped cache file. It reports the Recording
 * through onRecording and, on the main thread, reports each Finalize with the file, event and
 * measured length.
 */
private fun startVideo(
    context: Context,
    executor: ExecutorService,
    isRecording: Boolean,
    isCapturing: Boolean,
    cameraReady: Boolean,
    currentVideoCapture: VideoCapture<Recorder>?,
    recordingStartMs: () -> Long,
    onRecording: (Recording) -> Unit,
    onSaved: (File, VideoRecordEvent.Finalize, Long) -> Unit,
    onError: (String) -> Unit,
    stopGate: AtomicBoolean
) {
    if (isRecording || isCapturing || !cameraReady) return
    // Resets the gate before the null check, so even an early return leaves stopping possible.
    stopGate.set(false)
    val vc = currentVideoCapture ?: return
    val file = File(context.cacheDir, "story_vid_${System.currentTimeMillis()}.mp4")
    val outputOptions = FileOutputOptions.Builder(file).build()
    try {
        val pending = vc.output
            .prepareRecording(context, outputOptions)
            .withAudioEnabled()
        // Shared between this thread and the event listener on the executor. It is set only after
        // start returns, so a Finalize arriving before then sees 0 and reports 0 ms, which onSaved
        // rejects as too short.
        val recordStart = AtomicLong(0L)
        // Only Finalize is handled. Start, status and pause events are ignored.
        val recording = pending.start(executor) { event ->
            if (event is VideoRecordEvent.Finalize) {
                val startedAt = recordStart.get()
                val durationMs = if (startedAt > 0L) SystemClock.elapsedRealtime() - startedAt else 0L
                ContextCompat.getMainExecutor(context).execute {
                    onSaved(file, event, durationMs)
                }
            }
        }
        onRecording(recording)
        // onRecording has just stored elapsedRealtime into the caller's state, and this reads that
        // same value back through the lambda.
        recordStart.set(recordingStartMs())
    } catch (e: Exception) {
        // A failed prepare or start removes the empty file and reopens the gate.
        file.delete()
        stopGate.set(false)
        onError(e.message ?: "Не удалось начать запись")
    }
}

/**
 * Stops the active recording at most once until the gate is reset. Callers that arrive later
 * return without effect.
 */
private fun stopVideo(
    stopGate: AtomicBoolean,
    activeRecording: Recording?,
    onStopped: () -> Unit,
    currentOnDismiss: () -> Unit,
    keepOpen: Boolean
) {
    if (!stopGate.compareAndSet(false, true)) return
    val rec = activeRecording
    // Shared state is cleared before stopping, so the UI leaves recording mode immediately. The
    // gate stays closed until the Finalize handler reopens it.
    onStopped()
    // With no Recording there is no Finalize to reset the gate, so it is reset here, and the
    // dialog is dismissed unless keepOpen is set.
    if (rec == null) {
        stopGate.set(false)
        if (!keepOpen) currentOnDismiss()
        return
    }
    rec.stop()
}
