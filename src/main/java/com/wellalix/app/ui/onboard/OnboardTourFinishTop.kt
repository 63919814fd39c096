/*
 * Ends the tour through finishTour with the captured context and onDismiss, the same call
 * OnboardTourFinishSkip makes.
 */
package com.wellalix.app.ui.onboard

import android.content.Context

internal class OnboardTourFinishTop(
    private val context: Context,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        finishTour(context, onDismiss)
    }
}
