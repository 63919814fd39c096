package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * Hoisted: cierra el viewer. Bundles every argument finishDismiss needs, so the dismissal can be
 * handed around as a plain () -> Unit. With [onParkSelection] (the attachment sheet) the selection
 * and caption are parked first; the state holders themselves are passed, so each call works on
 * live state.
 */
internal class FinishDismissAction(
    private val scope: CoroutineScope,
    private val dismissY: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val onDismiss: () -> Unit,
    private val onParkSelection: ((List<Uri>, String) -> Unit)? = null,
    private val selectedDelegate: MutableState<Set<Uri>>? = null,
    private val attachCaptionDelegate: MutableState<String>? = null,
) : () -> Unit {
    /**
     * This adapts finishDismiss to a no-argument callback, using the values captured at
     * construction.
     */
    override fun invoke() {
        if (onParkSelection != null && selectedDelegate != null && attachCaptionDelegate != null) {
            finishDismiss(scope, dismissY, density, onDismiss, onParkSelection, selectedDelegate, attachCaptionDelegate)
        } else {
            finishDismiss(scope, dismissY, density, onDismiss)
        }
    }
}

/**
 * Wraps finishDismiss in a no-argument callback, so nothing runs until the caller invokes it.
 */
private fun finishDismissAction(
    scope: CoroutineScope,
    dismissY: Animatable<Float, AnimationVector1D>,
    density: Density,
    onDismiss: () -> Unit
) = { finishDismiss(scope, dismissY, density, onDismiss) }
