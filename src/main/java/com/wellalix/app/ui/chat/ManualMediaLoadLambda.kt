/*
 * Marks this message's media as manually loaded by adding its id to the shared set; adding an id
 * already present leaves the contents unchanged.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto

internal class ManualMediaLoadLambda(
    private val msg: MessageDto,
    private val manuallyLoadedMedia: MutableState<Set<Long>>,
) : Function0<Unit> {
    override fun invoke() {
        manuallyLoadedMedia.value = manuallyLoadedMedia.value + msg.id
    }
}
