/*
 * Wraps one step's call to action as a plain function value, so a click passes that step's
 * ctaAction to runCta along with the captured actions, context and onDismiss.
 */
package com.wellalix.app.ui.onboard

import android.content.Context

internal class OnboardTourCtaAction(
    private val s: OnboardStep,
    private val actions: OnboardActions,
    private val context: Context,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        runCta(actions, context, onDismiss, s.ctaAction)
    }
}
