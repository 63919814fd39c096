/*
 * Callback that does nothing when invoked; it holds no state, so one shared object is enough.
 */
package com.wellalix.app.ui.onboard

internal object OnboardTourHostNoOp : () -> Unit {
    override fun invoke() {}
}
