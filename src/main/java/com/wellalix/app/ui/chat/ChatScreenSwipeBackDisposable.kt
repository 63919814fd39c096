/*
 * Effect result for the chat screen that calls SwipeBackGate.release when the effect leaves
 * composition.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.wellalix.app.ui.components.SwipeBackGate

internal class ChatScreenSwipeBackDisposable :
    DisposableEffectResult {
    override fun dispose() {
        SwipeBackGate.release()
    }
}
