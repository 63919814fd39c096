/*
 * Disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

internal class ChatScreenNoOpDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
