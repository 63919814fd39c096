/*
 * Sets up vertical drag detection for the invite sheet. Each drag step goes to
 * InviteSheetDragDelta, which moves offsetY, and the end of the drag goes to
 * InviteSheetDismissCheck, which compares offsetY with dismissPx. Both use the same Animatable and
 * scope, so the end check sees the offset the drag steps built up.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import kotlinx.coroutines.CoroutineScope

internal class InviteSheetDragGestures(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val dismissPx: Float,
    private val scope: CoroutineScope,
    private val density: Density,
    private val onDismiss: () -> Unit,
) {
    suspend operator fun invoke(pointerScope: PointerInputScope) {
            pointerScope.detectVerticalDragGestures(
                onDragEnd = InviteSheetDismissCheck(offsetY, dismissPx, scope, density, onDismiss),
                onVerticalDrag = InviteSheetDragDelta(offsetY, scope),
            )
    }
}
