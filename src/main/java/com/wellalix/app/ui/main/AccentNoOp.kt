/*
 * A singleton no-argument callback whose invoke does nothing and returns Unit.
 */
package com.wellalix.app.ui.main

internal object AccentNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
