package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles every argument finishDismiss needs, so the dismissal can be handed around as a plain ()
 * -> Unit.
 */
private class FinishDismissAction(
    private val scope: CoroutineScope,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val onDismiss: () -> Unit,
    private val onParkSelection: (List<Uri>, String) -> Unit,
    private val selectedDelegate: MutableState<Set<Uri>>,
    private val attachCaptionDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Passes the state holders themselves rather than their current values, so each call works on
     * live state.
     */
    override fun invoke() {
        finishDismiss(
            scope,
            offsetY,
            density,
            onDismiss,
            onParkSelection,
            selectedDelegate,
            attachCaptionDelegate,
        )
    }
}
