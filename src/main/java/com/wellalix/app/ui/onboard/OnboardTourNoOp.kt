/*
 * Callback that does nothing when invoked; it holds no state, so a single shared object is used.
 */
package com.wellalix.app.ui.onboard

internal object OnboardTourNoOp : () -> Unit {
    override fun invoke() {}
}
