/*
 * Supplies a disposal result that does nothing when its effect leaves composition.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposableResult : DisposableEffectResult {
    override fun dispose() = Unit
}
