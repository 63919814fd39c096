/*
 * Opens the channel of the clip bound at construction. It pulses the player chrome first and then
 * calls the channel callback; both calls share one line.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ClipItemDto

internal class ClipPlayerOpenChannelAction(
    private val onOpenChannel: (ClipItemDto) -> Unit,
    private val current: ClipItemDto,
    private val chromeVisible: MutableState<Boolean>,
    private val chromeBump: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        pulseChrome(chromeVisible, chromeBump); onOpenChannel(current)
    }
}
