/*
 * Each call raises the shared counter by one (2 becomes 3), so Compose code reading it sees a
 * changed value.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableIntState

/** Increments the retry key. */
internal class StickerMessageImageRetryAction(val retryKey: MutableIntState) : () -> Unit {
    override fun invoke() {
        retryKey.intValue = retryKey.intValue + 1
    }

}
