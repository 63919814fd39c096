/*
 * Adds a short suspending extension that waits for the next pointer event in the gesture scope and
 * returns it.
 */
package com.wellalix.app.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

internal suspend fun AwaitPointerEventScope.awaitEvent(): PointerEvent = awaitPointerEvent()
