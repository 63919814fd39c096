/*
 * A disposable-effect result whose dispose does nothing, so there is nothing to release.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.DisposableEffectResult

class ClipWebEmbedDisposeResult : DisposableEffectResult {
    override fun dispose() {
    }
}
