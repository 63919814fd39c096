/*
 * A dispose result with nothing to release.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerDisposeNoop : DisposableEffectResult {
    override fun dispose() = Unit
}
