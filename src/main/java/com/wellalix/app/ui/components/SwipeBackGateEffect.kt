/*
 * Holds SwipeBackGate for as long as this effect stays in composition: acquire on enter, release
 * on dispose.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Hoisted effect: retiene SwipeBackGate mientras la imagen está abierta. */
internal object SwipeBackGateEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Each acquire is paired with the single release in the returned result.
        SwipeBackGate.acquire()
        return object : DisposableEffectResult {
            override fun dispose() = SwipeBackGate.release()
        }
    }
}
