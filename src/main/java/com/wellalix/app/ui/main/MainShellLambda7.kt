package com.wellalix.app.ui.main

/**
 * Empty action with no arguments, no state, and no side effects.
 */
internal object MainShellLambda7 : Function0<Unit> {
    override fun invoke() = Unit
}
