/*
 * Sets the holding flag for as long as a press lasts. The finally block clears it on release and
 * also when the gesture or its coroutine is cancelled.
 */
package com.wellalix.app.ui.stories

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class StoryViewerPressGesture(
    private val holding: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(
        scope: PressGestureScope,
        offset: Offset,
    ) {
        holding.value = true
        try {
            scope.awaitRelease()
        } finally {
            holding.value = false
        }
    }
}
