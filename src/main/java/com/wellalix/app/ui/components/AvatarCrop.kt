/*
 * Lets the user frame a photo inside a circle and exports that framing as a square JPEG in the app
 * cache, returning its file Uri. The photo is decoded on the IO dispatcher with power-of-two
 * downsampling, then drawn scaled to cover the circle, multiplied by a user zoom and shifted by a
 * pan offset. The same cover-scale geometry is computed in the Canvas, in clampOffsets and in
 * exportCircleCrop, so what is drawn on screen and what is cut from the bitmap match. The dialog
 * shares its state holders with its button and gesture handlers, so changes they make are what the
 * Canvas redraws.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.RotateRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.wellalix.app.ui.theme.brandAccent
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the photo at uri in a full-screen dialog and calls onCropped with the exported file's Uri.
 * onDismiss is called from the close button or the back press.
 */
@Composable
fun AvatarCropDialog(
    uri: Uri,
    onDismiss: () -> Unit,
    onCropped: (Uri) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so a spinner shows until the first decode finishes.
    var loading by remember { mutableStateOf(true) }
    // The holders are kept as well as their delegates, so the dialog's parts act on the same state.
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    val scaleState = remember { mutableFloatStateOf(1f) }
    var scale by scaleState
    val offsetXState = remember { mutableFloatStateOf(0f) }
    var offsetX by offsetXState
    val offsetYState = remember { mutableFloatStateOf(0f) }
    var offsetY by offsetYState
    val bitmapState = remember { mutableStateOf<Bitmap?>(null) }
    var bitmap by bitmapState
    val exportingState = remember { mutableStateOf(false) }
    var exporting by exportingState

    // Both stay 0 until the first layout. At 0, clampOffsets leaves offsets unchanged and
    // exportCircleCrop returns null.
    val viewportWState = remember { mutableFloatStateOf(0f) }
    var viewportW by viewportWState
    val viewportHState = remember { mutableFloatStateOf(0f) }
    var viewportH by viewportHState

    // Keyed on uri: a new photo resets the zoom, the pan and any error before decoding again off
    // the main thread.
    LaunchedEffect(uri) {
        loading = true
        loadError = null
        scale = 1f
        offsetX = 0f
        offsetY = 0f
        val loaded = withContext(Dispatchers.IO, AvatarCropLoadBitmap(context, uri))
        // With no bitmap the centre shows the error text, and Rotate and Done stay disabled.
        if (loaded == null) {
            bitmap = null
            loadError = "Не удалось открыть фото"
            loading = false
        } else {
            bitmap = loaded
            loading = false
        }
    }

    // Back press dismisses except while exporting, and a tap outside never dismisses.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !exporting,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0E0E0E))
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss, enabled = !exporting) {
                    Icon(Icons.Outlined.Close, contentDescription = "Отмена", tint = Color.White)
                }
                Text(
                    "Обрезка фото",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                IconButton(
                    onClick = AvatarCropRotate90(bitmapState, scaleState, offsetXState, offsetYState),
                    enabled = !exporting && bitmap != null,
                ) {
                    Icon(Icons.Outlined.RotateRight, contentDescription = "Повернуть", tint = Color.White)
                }
                // The buttons receive the state holders rather than their values, so whatever they
                // change is what the Canvas reads and redraws.
                TextButton(
                    onClick = AvatarCropConfirm(
                        scope, bitmapState, exportingState, onCropped, context, scaleState, offsetXState,
                        offsetYState, viewportWState, viewportHState, loadErrorState,
                    ),
                    enabled = !exporting && bitmap != null,
                ) {
                    // While exporting, the label is swapped for a small spinner and the button is
                    // disabled.
                    if (exporting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                    } else {
                        Text("Готово", color = brandAccent, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            Text(
                "Перетащите и увеличьте, чтобы лицо было в круге",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = Color(0xFFB0B0B0),
                fontSize = 13.sp,
            )

            // The Box takes the remaining height, and its measured size is the viewport from which
            // drawing, gestures and export all compute.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        viewportW = size.width.toFloat()
                        viewportH = size.height.toFloat()
                    }
                    .pointerInput(
                        bitmap,
                        block = AvatarCropGestures(bitmapState, scaleState, offsetXState, offsetYState, viewportWState, viewportHState),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    loading -> CircularProgressIndicator(color = brandAccent)
                    // Only a load failure, with no bitmap, is shown here. An export failure with a
                    // bitmap present appears in the bottom line instead.
                    loadError != null && bitmap == null -> Text(loadError!!, color = Color(0xFFFF6B6B))
                    bitmap != null -> {
                        val current = bitmap
                        // Cached per bitmap instance, so redraws during panning do not wrap the
                        // bitmap again.
                        val img = remember(current) { current!!.asImageBitmap() }
                        Canvas(Modifier.fillMaxSize()) {
                            val bmp = current!!
                            val vw = size.width
                            val vh = size.height
                            // The crop circle spans 78% of the shorter viewport side.
                            val diameter = min(vw, vh) * 0.78f

                            // Cover scale: the shorter image side equals the diameter. With a 780
                            // diameter and a 1560×780 bitmap, max(0.5, 1.0) gives 1.0, so the
                            // image is drawn 1560×780 at zoom 1.
                            val baseScale = max(diameter / bmp.width, diameter / bmp.height)
                            val drawnW = bmp.width * baseScale * scale
                            val drawnH = bmp.height * baseScale * scale
                            // The image is centred in the viewport, then shifted by the pan
                            // offset.
                            val left = vw / 2f - drawnW / 2f + offsetX
                            val top = vh / 2f - drawnH / 2f + offsetY

                            // Position and size are truncated to whole pixels, and the size is
                            // kept at least 1.
                            drawImage(
                                image = img,
                                dstOffset = IntOffset(left.toInt(), top.toInt()),
                                dstSize = IntSize(drawnW.toInt().coerceAtLeast(1), drawnH.toInt().coerceAtLeast(1)),
                            )

                            val circlePath = Path().apply {
                                addOval(
                                    Rect(
                                        left = vw / 2f - diameter / 2f,
                                        top = vh / 2f - diameter / 2f,
                                        right = vw / 2f + diameter / 2f,
                                        bottom = vh / 2f + diameter / 2f,
                                    ),
                                )
                            }
                            val fullPath = Path().apply {
                                addRect(Rect(0f, 0f, vw, vh))
                            }
                            // The full rectangle minus the circle leaves a frame with a round
                            // hole, so only the area outside the circle is darkened.
                            val dim = Path().apply {
                                op(fullPath, circlePath, PathOperation.Difference)
                            }
                            drawPath(dim, Color.Black.copy(alpha = 0.55f))
                            drawCircle(
                                color = Color.White.copy(alpha = 0.9f),
                                radius = diameter / 2f,
                                center = Offset(vw / 2f, vh / 2f),
                                style = Stroke(width = 2.5.dp.toPx()),
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            // Shows the export error when a bitmap exists, otherwise the hint, and turns red in
            // the error case.
            Text(
                loadError?.takeIf { bitmap != null } ?: "В профиле будет видна только область внутри круга",
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 20.dp)
                    .align(Alignment.CenterHorizontally),
                color = if (loadError != null && bitmap != null) Color(0xFFFF6B6B) else Color(0xFF888888),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Decodes twice: first only the bounds to find the longer side, then the pixels with a sample size
 * that brings that side to at most 2048. Any exception, or a null stream on the second open,
 * yields null.
 */
internal fun loadAvatarBitmap(context: Context, uri: Uri): Bitmap? {
    return runCatching {
        val side = run {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            // If the bounds decode fails, the outWidth and outHeight values of -1 become 1, so the
            // sample stays 1.
            maxOf(opts.outWidth, opts.outHeight).coerceAtLeast(1)
        }
        var sample = 1
        // For a 5000 px side: 5000/1 > 2048 gives 2, 2500 > 2048 gives 4, and 1250 stops the loop,
        // so the sample is 4.
        while (side / sample > 2048) sample *= 2
        context.contentResolver.openInputStream(uri)?.use { input ->
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            BitmapFactory.decodeStream(input, null, opts)
        }
    }.getOrNull()
}

/**
 * Returns the bitmap turned clockwise by 90 degrees, filtered, or null for null input.
 */
internal fun rotate90(bitmap: Bitmap?): Bitmap? {
    val src = bitmap ?: return null
    val matrix = Matrix().apply { postRotate(90f) }
    val rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    // createBitmap can return the source itself. The old bitmap is recycled only when a new one
    // was made.
    if (rotated != src) src.recycle()
    return rotated
}

/** Turns the photo a quarter and starts the framing over. */
internal fun rotate90(
    bitmap: MutableState<Bitmap?>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    // A null result leaves the bitmap and the framing untouched.
    rotate90(bitmap.value)?.let {
        bitmap.value = it
        scale.floatValue = 1f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
    }
}

/**
 * Crops the framed circle to a square JPEG off the main thread and hands it to [onCropped]. The
 * values are read at tap time; the flag is cleared before the callback so a failure re-enables
 * the button.
 */
internal fun confirm(
    scope: CoroutineScope,
    bitmap: MutableState<Bitmap?>,
    exporting: MutableState<Boolean>,
    onCropped: (Uri) -> Unit,
    context: Context,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    viewportW: MutableFloatState,
    viewportH: MutableFloatState,
    loadError: MutableState<String?>,
) {
    val src = bitmap.value ?: return
    // Ignores repeated taps while an export is running.
    if (exporting.value) return
    exporting.value = true
    // Clears the previous export error, so the bottom line returns to the hint.
    loadError.value = null
    val s = scale.floatValue
    val x = offsetX.floatValue
    val y = offsetY.floatValue
    val w = viewportW.floatValue
    val h = viewportH.floatValue
    scope.launch {
        val out = withContext(Dispatchers.IO) { exportCircleCrop(context, src, s, x, y, w, h) }
        exporting.value = false
        // On failure the message appears in the bottom line, because the bitmap is still set.
        if (out != null) onCropped(out) else loadError.value = "Не удалось обрезать фото"
    }
}

/** Keep photo pixels covering the circular crop region. */
internal fun clampOffsets(
    viewportW: Float,
    viewportH: Float,
    bitmap: Bitmap,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
): Pair<Float, Float> {
    // Before layout there is no circle to measure against, so the offsets pass through.
    if (viewportW <= 0f || viewportH <= 0f) return offsetX to offsetY
    val diameter = min(viewportW, viewportH) * 0.78f
    val baseScale = max(diameter / bitmap.width, diameter / bitmap.height)
    val drawnW = bitmap.width * baseScale * scale
    val drawnH = bitmap.height * baseScale * scale
    // The pan may move the image by half its excess over the diameter. With the image drawn
    // 1560×780 and a 780 diameter, maxX is 390 and maxY is 0.
    val maxX = max(0f, (drawnW - diameter) / 2f)
    val maxY = max(0f, (drawnH - diameter) / 2f)
    return offsetX.coerceIn(-maxX, maxX) to offsetY.coerceIn(-maxY, maxY)
}

/**
 * Repeats the on-screen geometry, maps the circle's bounding square into bitmap pixels, crops it,
 * scales it to EXPORT_SIZE and writes a JPEG at quality 92. Returns null before layout.
 */
private fun exportCircleCrop(
    context: Context,
    src: Bitmap,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    viewportW: Float,
    viewportH: Float,
): Uri? {
    if (viewportW <= 0f || viewportH <= 0f) return null
    val diameter = min(viewportW, viewportH) * 0.78f
    val baseScale = max(diameter / src.width, diameter / src.height)
    val drawnW = src.width * baseScale * scale
    val drawnH = src.height * baseScale * scale
    val left = viewportW / 2f - drawnW / 2f + offsetX
    val top = viewportH / 2f - drawnH / 2f + offsetY

    // Map circle crop rect from screen space to source bitmap space.
    val srcLeft = ((viewportW / 2f - diameter / 2f) - left) / drawnW * src.width
    // Screen distance from the image's edge, as a fraction of the drawn size, times the bitmap
    // size. Example: viewport 1000×1600, diameter 780, zoom 1, no pan: the image left is -280 and
    // the circle left is 110, so srcLeft = 390/1560·1560 = 390. srcTop = 0 and srcSize = 780.
    val srcTop = ((viewportH / 2f - diameter / 2f) - top) / drawnH * src.height
    val srcSize = diameter / drawnW * src.width

    // Keeps the crop origin inside the bitmap.
    val x = srcLeft.roundToInt().coerceIn(0, src.width - 1)
    val y = srcTop.roundToInt().coerceIn(0, src.height - 1)
    // The side is at least 16 and is shrunk so the square fits within both remaining edges.
    val cropSize = srcSize.roundToInt().coerceIn(16, min(src.width - x, src.height - y))

    val cropped = Bitmap.createBitmap(src, x, y, cropSize, cropSize)
    // The output is always EXPORT_SIZE square, whatever the size of the crop.
    val scaled = Bitmap.createScaledBitmap(cropped, EXPORT_SIZE, EXPORT_SIZE, true)
    // Either intermediate may be the same object as src or scaled, so it is recycled only when
    // distinct.
    if (cropped != scaled && cropped != src) cropped.recycle()

    // Files live in a cache subfolder and are named by the current time in milliseconds.
    val dir = File(context.cacheDir, "avatar_crop").apply { mkdirs() }
    val out = File(dir, "avatar_${System.currentTimeMillis()}.jpg")
    FileOutputStream(out).use { stream ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 92, stream)
    }
    // src is not recycled here, because the dialog still holds and draws it.
    if (scaled != src) scaled.recycle()
    return Uri.fromFile(out)
}

/**
 * Side length in pixels of the exported square JPEG.
 */
private const val EXPORT_SIZE = 640
