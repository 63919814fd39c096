/*
 * Stores an edited channel description into a Compose state, acting as a text field's change
 * callback.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState
import kotlin.text.take

internal class ChannelDescriptionChanged(
    private val channelDescriptionState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(description: String) {
        // The description is capped at 500 characters.
        channelDescriptionState.value = description.take(500)
    }
}
