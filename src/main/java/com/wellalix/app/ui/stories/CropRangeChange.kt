/*
 * Turns a slider range into trim start and end milliseconds in the draft, scaling each bound by
 * the current clip duration.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class CropRangeChange(
    private val draftState: MutableState<VideoEditorDraft>,
    private val durationMsState: MutableState<Long>,
) : Function1<ClosedFloatingPointRange<Float>, Unit> {
    override fun invoke(range: ClosedFloatingPointRange<Float>) {
        // Each bound is multiplied by the duration and truncated toward zero, so 0.25..0.5 of a
        // 10000 ms clip stores 2500 and 5000.
        setDraft(
            draftState,
            draftValue(draftState).copy(
                trimStartMs = (range.start * durationMsValue(durationMsState)).toLong(),
                trimEndMs = (range.endInclusive * durationMsValue(durationMsState)).toLong(),
            ),
        )
    }
}
