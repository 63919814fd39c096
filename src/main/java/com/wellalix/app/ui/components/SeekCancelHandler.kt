/*
 * Ends a cancelled seek drag by clearing the seeking flag and resumeAfterDrag, so a stale true
 * cannot later resume playback.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class SeekCancelHandler(
    private val resumeAfterDrag: Ref.BooleanRef,
    private val seeking: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        seeking.value = false
        resumeAfterDrag.element = false
    }
}
