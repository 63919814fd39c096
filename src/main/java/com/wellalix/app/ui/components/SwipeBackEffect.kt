package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Acquires [SwipeBackGate] while the viewer is composed and releases it
 * again when the effect is disposed.
 */
object SwipeBackEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(
        scope: DisposableEffectScope
    ): DisposableEffectResult {
        // Acquired on entering composition; every acquire returns a new release object for
        // disposal.
        SwipeBackGate.acquire()
        return SwipeBackGateRelease()
    }
}
