/*
 * Builds a full-screen photo editor screen in Jetpack Compose. It has a top bar with close, undo
 * and crop buttons, a central area that shows a spinner, an error message or the editing canvas,
 * and a scrolling tool strip. Below that are an optional color and brush-width row and a bottom
 * bar with a caption field and a send button. The editor data lives in MutableState holders
 * supplied by the caller, and most controls pass those same holders to a small action object that
 * serves as their click handler. The selected tool decides which rows and buttons appear, while
 * exporting and whether a bitmap is loaded decide which controls are enabled.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the editor from shared state and creates no editor data of its own. Every stroke, text
 * layer, crop rectangle, tool choice and flag is a MutableState owned by the caller. Writes made
 * by the click handlers are therefore seen by the caller and by the next recomposition. Reads of
 * these holders during composition are what make the UI redraw when they change.
 */
internal class PhotoEditorContent(
    private val onDismiss: () -> Unit,
    private val exporting: MutableState<Boolean>,
    private val strokes: MutableState<List<DrawStroke>>,
    private val texts: MutableState<List<TextLayer>>,
    private val currentStroke: MutableState<List<Offset>?>,
    private val tool: MutableState<PhotoTool>,
    private val bitmap: MutableState<Bitmap?>,
    private val cropNorm: MutableState<Rect>,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val drawColor: MutableState<Color>,
    private val brushNorm: MutableFloatState,
    private val draggingTextIndex: MutableState<Int>,
    private val textDraft: MutableState<String>,
    private val showTextDialog: MutableState<Boolean>,
    private val showViewOnceToggle: Boolean,
    private val viewOnce: MutableState<Boolean>,
    private val caption: MutableState<String>,
    private val scope: CoroutineScope,
    private val onSend: (Uri, String?, Boolean) -> Unit,
    private val context: Context,
) {
    /**
     * An extension on BoxScope, so it can only be called from inside a Box content lambda.
     */
    @Composable
    fun BoxScope.Content() {
        // Background comes before the inset paddings, so black also fills behind the status and
        // navigation bars. Inset padding and then imePadding keep the controls clear of the system
        // bars and push the bottom row up when the keyboard opens.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each row has a fixed height except the canvas box, whose weight(1f) gives it all
            // remaining height. The canvas therefore shrinks when the color row or the drag hint
            // appears, or when the keyboard opens.
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Disabled while exporting, so the editor cannot be dismissed in the middle of
                    // a send.
                    IconButton(
                        onClick = onDismiss,
                        enabled = !exporting.value,
                    ) { ZeroSizeContent() }
                    // weight(1f) lets the title take the free width, which pushes any undo or crop
                    // buttons to the right edge.
                    Text(
                        "Редактор",
                        Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Undo is offered only when there is at least one finished stroke or text
                    // layer; a stroke that is still in progress in currentStroke alone does not
                    // make the button appear.
                    if (strokes.value.isNotEmpty() || texts.value.isNotEmpty()) {
                        // remember without keys builds the handler once while this branch stays in
                        // composition. It is dropped when the branch leaves and rebuilt when the
                        // condition turns true again. Because the handler holds the state holders
                        // rather than their values, it always acts on the latest lists.
                        IconButton(
                            onClick = remember { UndoLastEdit(currentStroke, strokes, texts) },
                            enabled = !exporting.value,
                        ) { ZeroSizeContent() }
                    }
                    // Only in crop mode do the two extra buttons appear, one built from the tool
                    // holder alone and one that applies the crop.
                    if (tool.value == PhotoTool.Crop) {
                        TextButton(onClick = remember { SelectNoneTool(tool) }) { ZeroSizeContent() }
                        TextButton(
                            onClick = remember {
                                // Receives every holder that a crop may need to change: the
                                // bitmap, the crop rectangle, the tool, and the stroke, text and
                                // in-progress stroke lists.
                                ApplyCropAction(
                                    bitmap,
                                    cropNorm,
                                    tool,
                                    strokes,
                                    texts,
                                    currentStroke,
                                )
                            },
                        ) { ZeroSizeContent() }
                    }
                }
                // Centers whatever the state calls for inside the space left over by the fixed
                // rows.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Checked in order, so loading wins over an error and an error wins over a
                    // bitmap. When all three are absent the box stays empty.
                    when {
                        loading.value -> CircularProgressIndicator(color = brandAccent)
                        // The non-null assertion holds because the branch is taken only after the
                        // same value was checked for null.
                        loadError.value != null ->
                            Text(loadError.value!!, color = Color.White)

                        // Reached only when not loading and there is no error.
                        bitmap.value != null -> {
                            // BoxWithConstraints exposes the measured size of the area; passing
                            // this scope as the receiver in invoke(this) gives the canvas those
                            // constraints.
                            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                EditorCanvasContent(
                                    bitmap.value!!,
                                    tool,
                                    drawColor,
                                    brushNorm,
                                    texts,
                                    currentStroke,
                                    strokes,
                                    cropNorm,
                                    draggingTextIndex,
                                ).invoke(this)
                            }
                        }
                    }
                }
                // Horizontal scrolling keeps all four tool chips reachable on narrow screens.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every chip is disabled while exporting or before a bitmap exists, so no tool
                    // can start on an empty canvas.
                    EditorToolChip(
                        selected = tool.value == PhotoTool.Crop,
                        icon = { ZeroSizeContent() },
                        label = "Обрезка",
                        enabled = !exporting.value && bitmap.value != null,
                        onClick = remember { CropToolClick(tool, cropNorm) },
                    )
                    // Never shown as selected: rotation acts at once on the bitmap and the
                    // overlays it is given, instead of switching the tool.
                    EditorToolChip(
                        selected = false,
                        icon = { ZeroSizeContent() },
                        label = "Поворот",
                        enabled = !exporting.value && bitmap.value != null,
                        onClick = remember {
                            // Receives the stroke, text and crop holders alongside the bitmap, so
                            // rotation can act on the overlays and the crop area together with the
                            // image.
                            RotateClick(
                                bitmap,
                                strokes,
                                texts,
                                currentStroke,
                                cropNorm,
                            )
                        },
                    )
                    // Selected state comes straight from tool.value, so only one of the Crop, Draw
                    // and Text chips is highlighted at a time.
                    EditorToolChip(
                        selected = tool.value == PhotoTool.Draw,
                        icon = { ZeroSizeContent() },
                        label = "Рисовать",
                        enabled = !exporting.value && bitmap.value != null,
                        onClick = remember { DrawToolClick(tool) },
                    )
                    // Also receives the draft text and dialog flag, so picking this tool can
                    // prepare and open the text entry dialog.
                    EditorToolChip(
                        selected = tool.value == PhotoTool.Text,
                        icon = { ZeroSizeContent() },
                        label = "Текст",
                        enabled = !exporting.value && bitmap.value != null,
                        onClick = remember { TextToolClick(tool, textDraft, showTextDialog) },
                    )
                }
                // The color picker is shared: it appears for both Draw and Text, and the chosen
                // drawColor serves both tools.
                if (tool.value == PhotoTool.Draw || tool.value == PhotoTool.Text) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The selected swatch is matched by Color equality and drawn larger, with
                        // a thicker accent border.
                        EditorColors.forEach { c ->
                            val sel = c == drawColor.value
                            // remember(c) is keyed by the swatch color, so each swatch keeps its
                            // own handler and gets a new one if the color at that position
                            // changes.
                            Box(
                                Modifier
                                    .size(if (sel) 30.dp else 26.dp)
                                    .background(c, CircleShape)
                                    .border(
                                        if (sel) 2.dp else 1.dp,
                                        if (sel) brandAccent else Color.White.copy(alpha = 0.4f),
                                        CircleShape,
                                    )
                                    .clickable(onClick = remember(c) { ColorPick(c, drawColor) }),
                            )
                        }
                        // Brush sizes appear only while drawing. The Spacer pushes them to the far
                        // end of the color row.
                        if (tool.value == PhotoTool.Draw) {
                            Spacer(Modifier.weight(1f))
                            // A label is highlighted only when brushNorm equals its width exactly.
                            // For example, a stored 0.012f highlights M, while any value not in
                            // this list highlights none of the three.
                            listOf(0.006f to "S", 0.012f to "M", 0.022f to "L").forEach { (w, lab) ->
                                Text(
                                    lab,
                                    Modifier
                                        .clickable(onClick = remember(w) { BrushWidthPick(w, brushNorm) })
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = if (brushNorm.floatValue == w) brandAccent else Color.White,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
                // The drag hint appears only when in text mode and there is at least one text
                // layer to move.
                if (tool.value == PhotoTool.Text && texts.value.isNotEmpty()) {
                    Text(
                        "Перетащите текст пальцем",
                        Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                        color = Color(0xFF8B9BAB),
                        fontSize = 12.sp,
                    )
                }
                // The bottom bar holds the optional view-once toggle, the caption field and the
                // send button.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF0A0A0A))
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shown only when the caller asks for it; otherwise viewOnce keeps whatever
                    // value the caller gave it.
                    if (showViewOnceToggle) {
                        IconButton(
                            onClick = remember { ViewOnceToggle(viewOnce) },
                            modifier = Modifier
                                .size(44.dp)
                                .background(
                                    if (viewOnce.value) brandAccent.copy(alpha = 0.28f) else Color(0xFF1C1C1E),
                                    CircleShape,
                                ),
                        ) { ViewOnceIcon(viewOnce).invoke() }
                    }
                    // The caption grows up to three lines and is read-only during export, so the
                    // text being sent cannot change mid-send.
                    OutlinedTextField(
                        value = caption.value,
                        onValueChange = remember { CaptionChange(caption) },
                        modifier = Modifier.weight(1f),
                        enabled = !exporting.value,
                        placeholder = { ZeroSizeContent() },
                        singleLine = false,
                        maxLines = 3,
                        shape = RoundedCornerShape(22.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            disabledTextColor = Color.White.copy(alpha = 0.5f),
                            focusedContainerColor = Color(0xFF1C1C1E),
                            unfocusedContainerColor = Color(0xFF1C1C1E),
                            cursorColor = brandAccent,
                            focusedBorderColor = Color.Transparent,
                            unfocusedBorderColor = Color.Transparent,
                        ),
                    )
                    // Computed once and used for both the button color and its enabled flag, so
                    // they always agree.
                    val canSend = !exporting.value && bitmap.value != null
                    // SendClick is not wrapped in remember, so a new handler holding the current
                    // state holders and callbacks is built on every recomposition of this row.
                    IconButton(
                        modifier = Modifier
                            .size(44.dp)
                            .background(
                                if (canSend) brandAccent else Color.Gray,
                                CircleShape,
                            ),
                        enabled = canSend,
                        onClick = SendClick(
                            scope,
                            tool,
                            bitmap,
                            cropNorm,
                            strokes,
                            texts,
                            currentStroke,
                            exporting,
                            onSend,
                            context,
                            caption,
                            viewOnce,
                            loadError,
                        ),
                    ) { SendIconContent(exporting) }
                }
            }
        }
    }
}
