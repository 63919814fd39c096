/*
 * A singleton no-argument callback whose invoke does nothing and returns Unit.
 */
package com.wellalix.app.ui.main

internal object LanguageNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
