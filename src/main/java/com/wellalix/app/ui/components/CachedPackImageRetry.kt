/*
 * Increments a shared Compose int state by one on each invocation.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class CachedPackImageRetry(
    private val retryKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        retryKey.intValue = retryKey.intValue + 1
    }
}
