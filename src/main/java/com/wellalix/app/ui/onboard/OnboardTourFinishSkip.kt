/*
 * Skip handler that ends the tour at once through finishTour, with the captured context and
 * onDismiss.
 */
package com.wellalix.app.ui.onboard

import android.content.Context

internal class OnboardTourFinishSkip(
    private val context: Context,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        finishTour(context, onDismiss)
    }
}
