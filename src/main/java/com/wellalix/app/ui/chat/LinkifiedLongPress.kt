/*
 * Handles a long press on message text by running whatever callback the State holds at that
 * moment, ignoring the pressed position; a null callback does nothing.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Long-press по тексту сообщения. */
internal class LinkifiedLongPress(
    private val latestLong: State<(() -> Unit)?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) { latestLong.value?.invoke() }
}
