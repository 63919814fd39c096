/*
 * A disposable-effect result whose dispose does nothing, for effects with nothing to release.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposeResult : DisposableEffectResult {
    override fun dispose() = Unit
}
