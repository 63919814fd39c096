package com.wellalix.app.ui.main

/**
 * Singleton no-op; calling it repeatedly never changes any state.
 */
internal object MainShellLambda9 : Function0<Unit> {
    override fun invoke() = Unit
}
