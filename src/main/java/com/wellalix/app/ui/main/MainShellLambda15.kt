package com.wellalix.app.ui.main

/**
 * Does nothing when invoked; it holds no state and returns Unit.
 */
internal object MainShellLambda15 : Function0<Unit> {
    override fun invoke() = Unit
}
