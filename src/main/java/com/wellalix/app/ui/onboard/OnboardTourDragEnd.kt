/*
 * Decides the result of a finished swipe from the distance collected in dragAcc, then clears that
 * total for the next gesture.
 */
package com.wellalix.app.ui.onboard

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OnboardTourDragEnd(
    private val dragAcc: MutableFloatState,
    private val view: View,
    private val showFinale: MutableState<Boolean>,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        when {
            // A leftward drag adds up to a negative total: -80 calls goNext, while -40 matches
            // neither branch.
            readDragAcc(dragAcc) < -64f -> {
                goNext(
                    view = view, showFinale = showFinale, context = context,
                    onDismiss = onDismiss, step = step
                )
            }

            // A total of exactly +64 is not enough, but +65 goes back one step.
            readDragAcc(dragAcc) > 64f -> {
                goPrev(view = view, showFinale = showFinale, step = step)
            }
        }
        // This runs after every drag, including short ignored ones, so no distance carries over
        // into the next swipe.
        writeDragAcc(dragAcc, 0f)
    }
}
