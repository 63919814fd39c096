/*
 * Builds a local video renderer for the given context and stores it in shared state for later
 * cleanup.
 */
package com.wellalix.app.ui.call

import android.content.Context
import androidx.compose.runtime.MutableState
import org.webrtc.SurfaceViewRenderer

class CreateLocalRenderer(
    private val localViewState: MutableState<SurfaceViewRenderer?>,
) : (Context) -> SurfaceViewRenderer {
    override fun invoke(ctx: Context) = SurfaceViewRenderer(ctx).also { localViewState.value = it }
}
