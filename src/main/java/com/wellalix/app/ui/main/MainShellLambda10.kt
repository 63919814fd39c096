package com.wellalix.app.ui.main

/**
 * Stateless shared no-op; invoking it any number of times changes nothing.
 */
internal object MainShellLambda10 : Function0<Unit> {
    override fun invoke() = Unit
}
