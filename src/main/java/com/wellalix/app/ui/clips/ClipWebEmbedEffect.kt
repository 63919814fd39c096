/*
 * A singleton effect body that does no setup and returns a new no-op dispose result on each call.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object ClipWebEmbedEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return ClipWebEmbedDisposeResult()
    }
}
