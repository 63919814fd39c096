/*
 * Suspendable task that probes the duration, in milliseconds, of the URL playUrl holds at the
 * moment it runs rather than at construction.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProbedDurationTask(
    private val playUrl: MutableState<String>
) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long = probeDurationMs(playUrl.value)
}
