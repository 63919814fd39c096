/*
 * Moves the tour forward through goNext, using the view, finale flag, context, dismiss callback
 * and step state captured when the object is built. The move can then be passed anywhere a plain
 * () -> Unit is expected.
 */
package com.wellalix.app.ui.onboard

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OnboardTourNextAction(
    private val view: View,
    private val showFinale: MutableState<Boolean>,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goNext(
            view = view, showFinale = showFinale, context = context,
            onDismiss = onDismiss, step = step
        )
    }
}
