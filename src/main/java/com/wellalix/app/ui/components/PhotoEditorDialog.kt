package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.math.hypot

/**
 * Full-screen photo editor (crop, rotate, draw, text) opened on a picked photo before it is sent.
 * [onSend] gets the edited JPEG, the caption (null when blank) and the view-once flag.
 */
@Composable
fun PhotoEditorDialog(
    uri: Uri,
    onDismiss: () -> Unit,
    onSend: (Uri, String?, Boolean) -> Unit,
    showViewOnceToggle: Boolean = false,
    initialCaption: String = "",
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val exporting = remember { mutableStateOf(false) }
    val strokes = remember(uri) { mutableStateOf<List<DrawStroke>>(emptyList()) }
    val texts = remember(uri) { mutableStateOf<List<TextLayer>>(emptyList()) }
    val currentStroke = remember(uri) { mutableStateOf<List<Offset>?>(null) }
    val tool = remember(uri) { mutableStateOf(PhotoTool.None) }
    val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val cropNorm = remember(uri) { mutableStateOf(FullCrop) }
    val loading = remember(uri) { mutableStateOf(true) }
    val loadError = remember(uri) { mutableStateOf<String?>(null) }
    val drawColor = remember { mutableStateOf(EditorColors.first()) }
    val brushNorm = remember { mutableFloatStateOf(0.012f) }
    val draggingTextIndex = remember { mutableStateOf(-1) }
    val textDraft = remember { mutableStateOf("") }
    val showTextDialog = remember { mutableStateOf(false) }
    val viewOnce = remember { mutableStateOf(false) }
    val caption = remember { mutableStateOf(initialCaption) }

    Dialog(
        onDismissRequest = { if (!exporting.value) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize()) {
            val content = remember(uri, onDismiss, onSend, showViewOnceToggle, context) {
                PhotoEditorContent(
                    onDismiss, exporting, strokes, texts, currentStroke, tool, bitmap, cropNorm, loading,
                    loadError, drawColor, brushNorm, draggingTextIndex, textDraft, showTextDialog,
                    showViewOnceToggle, viewOnce, caption, scope, onSend, context,
                )
            }
            key(uri) { with(content) { Content() } }
        }
        // the photo loads once the dialog's own composition reads its state
        LaunchedEffect(uri) {
            loading.value = true
            loadError.value = null
            try {
                bitmap.value = withContext(Dispatchers.IO) { loadBitmapForEditor(context, uri) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                loadError.value = "Не удалось открыть фото"
            }
            loading.value = false
        }
        if (showTextDialog.value) {
            AlertDialog(
                onDismissRequest = remember { TextDialogDismiss(showTextDialog, texts, tool) },
                confirmButton = {
                    TextButton(onClick = remember { CommitTextAction(textDraft, showTextDialog, texts, drawColor, tool) }) {
                        Text("Добавить")
                    }
                },
                dismissButton = {
                    TextButton(onClick = remember { TextDialogDismiss(showTextDialog, texts, tool) }) { Text("Отмена") }
                },
                text = { OutlinedTextField(value = textDraft.value, onValueChange = { textDraft.value = it }) },
            )
        }
    }
}

/** The whole image, in coordinates normalised to the fitted image rect. */
private val FullCrop = Rect(0f, 0f, 1f, 1f)

/** Swatches of the draw and text tools; the first is the starting colour. */
internal val EditorColors = listOf(
    Color.White, Color.Black, Color(0xFFFF3B30), Color(0xFFFF9500), Color(0xFFFFCC00),
    Color(0xFF34C759), Color(0xFF007AFF), Color(0xFFAF52DE),
)

/** Slot for an icon the editor's buttons leave empty; takes no space. */
@Composable
internal fun ZeroSizeContent() {
    Spacer(Modifier.size(0.dp))
}

/** The send button's face: a spinner while the edited photo is written, else the send arrow. */
@Composable
internal fun SendIconContent(exporting: MutableState<Boolean>) {
    if (exporting.value) {
        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = Color.White)
    }
}

/** One tool of the editor's tool row: icon and label, highlighted while its tool is on. */
@Composable
internal fun EditorToolChip(
    selected: Boolean,
    icon: @Composable () -> Unit,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .background(if (selected) brandAccent.copy(alpha = 0.3f) else Color(0xFF1C1C1E), RoundedCornerShape(18.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(6.dp))
        Text(label, color = if (enabled) Color.White else Color.White.copy(alpha = 0.4f))
    }
}

// Plain reads and writes of the editor's state holders, as its click handlers call them.
internal fun readTool(state: MutableState<PhotoTool>): PhotoTool = state.value
internal fun writeTool(state: MutableState<PhotoTool>, value: PhotoTool) { state.value = value }
internal fun writeCropNorm(state: MutableState<Rect>, value: Rect) { state.value = value }
internal fun readDrawColor(state: MutableState<Color>): Color = state.value
internal fun writeDrawColor(state: MutableState<Color>, value: Color) { state.value = value }
internal fun readBrushNorm(state: MutableFloatState): Float = state.floatValue
internal fun writeBrushNorm(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun readTexts(state: MutableState<List<TextLayer>>): List<TextLayer> = state.value
internal fun writeTextDraft(state: MutableState<String>, value: String) { state.value = value }
internal fun writeShowTextDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun writeCaption(state: MutableState<String>, value: String) { state.value = value }
internal fun readViewOnce(state: MutableState<Boolean>): Boolean = state.value
internal fun writeViewOnce(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** The image's rect when fitted whole and centred into a box of [box] size. */
internal fun fittedImageRect(box: Size, image: Size): Rect {
    if (image.width <= 0f || image.height <= 0f || box.width <= 0f || box.height <= 0f) return Rect.Zero
    val scale = minOf(box.width / image.width, box.height / image.height)
    val w = image.width * scale
    val h = image.height * scale
    val left = (box.width - w) / 2f
    val top = (box.height - h) / 2f
    return Rect(left, top, left + w, top + h)
}

/** A screen point as 0..1 coordinates of the fitted image, or null when it falls outside it. */
internal fun screenToNorm(p: Offset, fitted: Rect): Offset? {
    if (fitted.width <= 0f || fitted.height <= 0f || !fitted.contains(p)) return null
    return Offset((p.x - fitted.left) / fitted.width, (p.y - fitted.top) / fitted.height)
}

/**
 * A crop drag: a touch near a corner moves that corner to the finger; one inside the frame moves
 * the frame. The frame stays inside the image and at least a fifth of it on each side.
 */
internal fun adjustCrop(crop: Rect, n: Offset, drag: Offset, fitted: Rect): Rect {
    val minSide = 0.2f
    val corners = listOf(crop.topLeft, crop.topRight, crop.bottomLeft, crop.bottomRight)
    val nearest = corners.indices.minBy { hypot(corners[it].x - n.x, corners[it].y - n.y) }
    if (hypot(corners[nearest].x - n.x, corners[nearest].y - n.y) < 0.12f) {
        val x = n.x.coerceIn(0f, 1f)
        val y = n.y.coerceIn(0f, 1f)
        return when (nearest) {
            0 -> Rect(minOf(x, crop.right - minSide), minOf(y, crop.bottom - minSide), crop.right, crop.bottom)
            1 -> Rect(crop.left, minOf(y, crop.bottom - minSide), maxOf(x, crop.left + minSide), crop.bottom)
            2 -> Rect(minOf(x, crop.right - minSide), crop.top, crop.right, maxOf(y, crop.top + minSide))
            else -> Rect(crop.left, crop.top, maxOf(x, crop.left + minSide), maxOf(y, crop.top + minSide))
        }
    }
    if (!crop.contains(n) || fitted.width <= 0f || fitted.height <= 0f) return crop
    val dx = (drag.x / fitted.width).coerceIn(-crop.left, 1f - crop.right)
    val dy = (drag.y / fitted.height).coerceIn(-crop.top, 1f - crop.bottom)
    return crop.translate(dx, dy)
}

/**
 * Crops the photo to the frame. Strokes and texts move into the cropped image's coordinates (a
 * stroke's width keeps its size on the photo); the frame goes back to the whole image.
 */
internal fun applyCrop(
    bitmap: MutableState<Bitmap?>,
    cropNorm: MutableState<Rect>,
    tool: MutableState<PhotoTool>,
    strokes: MutableState<List<DrawStroke>>,
    texts: MutableState<List<TextLayer>>,
    currentStroke: MutableState<List<Offset>?>,
) {
    val src = bitmap.value ?: return
    val c = cropNorm.value
    val x = (c.left * src.width).toInt().coerceIn(0, src.width - 1)
    val y = (c.top * src.height).toInt().coerceIn(0, src.height - 1)
    val w = (c.width * src.width).toInt().coerceIn(1, src.width - x)
    val h = (c.height * src.height).toInt().coerceIn(1, src.height - y)
    val cropped = Bitmap.createBitmap(src, x, y, w, h)
    val widthFactor = minOf(src.width, src.height).toFloat() / minOf(w, h)
    fun map(p: Offset) = Offset((p.x - c.left) / c.width, (p.y - c.top) / c.height)
    strokes.value = strokes.value.map { s -> s.copy(points = s.points.map(::map), widthNorm = s.widthNorm * widthFactor) }
    texts.value = texts.value.map { t ->
        val p = map(Offset(t.nx, t.ny))
        t.copy(nx = p.x, ny = p.y, sizeNorm = t.sizeNorm * widthFactor)
    }
    currentStroke.value = null
    bitmap.value = cropped
    cropNorm.value = FullCrop
    tool.value = PhotoTool.None
}

/** Turns the photo a quarter clockwise, and its strokes and texts with it; the frame resets. */
internal fun rotate90(
    bitmap: MutableState<Bitmap?>,
    strokes: MutableState<List<DrawStroke>>,
    texts: MutableState<List<TextLayer>>,
    currentStroke: MutableState<List<Offset>?>,
    cropNorm: MutableState<Rect>,
) {
    val rotated = rotate90(bitmap.value) ?: return
    // Clockwise: a point at (x, y) goes to (1 - y, x).
    fun turn(p: Offset) = Offset(1f - p.y, p.x)
    strokes.value = strokes.value.map { s -> s.copy(points = s.points.map(::turn)) }
    texts.value = texts.value.map { t -> val p = turn(Offset(t.nx, t.ny)); t.copy(nx = p.x, ny = p.y) }
    currentStroke.value = null
    cropNorm.value = FullCrop
    bitmap.value = rotated
}

/** The editor's gesture handling for the current tool over the fitted image. */
internal fun ImageModifierBlock(
    tool: MutableState<PhotoTool>,
    fitted: Rect,
    currentStroke: MutableState<List<Offset>?>,
    strokes: MutableState<List<DrawStroke>>,
    drawColor: MutableState<Color>,
    brushNorm: MutableFloatState,
    cropNorm: MutableState<Rect>,
    texts: MutableState<List<TextLayer>>,
    draggingTextIndex: MutableState<Int>,
): suspend PointerInputScope.() -> Unit = {
    handleImageGestures(readTool(tool), fitted, currentStroke, strokes, drawColor, brushNorm, cropNorm, texts, draggingTextIndex)
}

/** Loads the photo to edit, scaled down as the avatar crop does; fails when it can't be read. */
internal fun loadEditableBitmap(context: Context, uri: Uri): Bitmap =
    loadAvatarBitmap(context, uri) ?: throw IOException("cannot decode $uri")

/**
 * Paints the strokes and texts onto a copy of [src] at its full size, the way the editor canvas
 * shows them over the fitted image. With nothing to paint, [src] itself comes back.
 */
internal fun composeEditedBitmap(src: Bitmap, strokes: List<DrawStroke>, texts: List<TextLayer>): Bitmap {
    if (strokes.isEmpty() && texts.isEmpty()) return src
    val out = src.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(out)
    val w = out.width.toFloat()
    val h = out.height.toFloat()
    val minDim = minOf(w, h)
    strokes.forEach { s ->
        val paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = s.color.toArgb()
            strokeWidth = s.widthNorm * minDim
        }
        val path = android.graphics.Path()
        s.points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x * w, p.y * h) else path.lineTo(p.x * w, p.y * h) }
        canvas.drawPath(path, paint)
    }
    texts.forEach { t ->
        val paint = Paint().apply {
            isAntiAlias = true
            color = t.color.toArgb()
            textSize = t.sizeNorm * minDim
            typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            setShadowLayer(4f, 0f, 2f, 0xFF000000.toInt())
        }
        canvas.drawText(t.text, t.nx * w, t.ny * h, paint)
    }
    return out
}

/**
 * Send: a frame left open in crop mode is applied first; the edited photo is written to the cache
 * off the main thread and handed to [onSend] with the trimmed caption (null when blank).
 */
internal fun exportAndSend(
    scope: CoroutineScope,
    tool: MutableState<PhotoTool>,
    bitmap: MutableState<Bitmap?>,
    cropNorm: MutableState<Rect>,
    strokes: MutableState<List<DrawStroke>>,
    texts: MutableState<List<TextLayer>>,
    currentStroke: MutableState<List<Offset>?>,
    exporting: MutableState<Boolean>,
    onSend: (Uri, String?, Boolean) -> Unit,
    context: Context,
    caption: MutableState<String>,
    viewOnce: MutableState<Boolean>,
    loadError: MutableState<String?>,
) {
    if (exporting.value) return
    if (tool.value == PhotoTool.Crop && cropNorm.value != FullCrop) {
        applyCrop(bitmap, cropNorm, tool, strokes, texts, currentStroke)
    }
    val src = bitmap.value ?: return
    currentStroke.value = null
    exporting.value = true
    scope.launch {
        try {
            val out = withContext(Dispatchers.IO) { OutUriExport(src, context, strokes, texts).export() }
            onSend(out, caption.value.trim().ifBlank { null }, viewOnce.value)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            loadError.value = "Не удалось сохранить фото"
        } finally {
            exporting.value = false
        }
    }
}
