/*
 * Click handler that collects the editor's image, overlay, crop, caption and flag holders, along
 * with a coroutine scope, a context and onSend. It forwards all of them unchanged to
 * exportAndSend. The class only wires state together, so the export steps, which holders get
 * written, and when onSend fires are all decided by exportAndSend.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope

internal class SendClick(
    private val scope: CoroutineScope,
    private val toolDelegate: MutableState<PhotoTool>,
    private val bitmapDelegate: MutableState<Bitmap?>,
    private val cropNormDelegate: MutableState<Rect>,
    private val strokesDelegate: MutableState<List<DrawStroke>>,
    private val textsDelegate: MutableState<List<TextLayer>>,
    private val currentStrokeDelegate: MutableState<List<Offset>?>,
    private val exportingDelegate: MutableState<Boolean>,
    private val onSend: (Uri, String?, Boolean) -> Unit,
    private val context: Context,
    private val captionDelegate: MutableState<String>,
    private val viewOnceDelegate: MutableState<Boolean>,
    private val loadErrorDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // exportingDelegate and viewOnceDelegate are both MutableState<Boolean>, so the compiler
        // cannot catch them being swapped. Keep this argument order matched to exportAndSend's
        // parameters.
        exportAndSend(
            scope,
            toolDelegate,
            bitmapDelegate,
            cropNormDelegate,
            strokesDelegate,
            textsDelegate,
            currentStrokeDelegate,
            exportingDelegate,
            onSend,
            context,
            captionDelegate,
            viewOnceDelegate,
            loadErrorDelegate,
        )
    }
}
