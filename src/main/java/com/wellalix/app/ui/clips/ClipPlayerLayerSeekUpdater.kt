/*
 * Writes the latest seek position, duration and seek callback into three shared states, so code
 * that reads those states sees current progress and can seek.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** يحفظ موضع التقديم ومدة المقطع ومعالج التقديم في حالات المشغل */
class ClipPlayerLayerSeekUpdater(
    private val seekFraction: MutableFloatState,
    private val seekDurationMs: MutableLongState,
    private val seekHandler: MutableState<((Float) -> Unit)?>,
) : (Float, Long, (Float) -> Unit) -> Unit {
    override fun invoke(pos: Float, dur: Long, setSeek: (Float) -> Unit) {
                seekFraction.floatValue = pos
                seekDurationMs.longValue = dur
                // Each call replaces the stored callback, so only the most recent setSeek is kept.
                seekHandler.value = setSeek
    }

}
