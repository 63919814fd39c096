/*
 * Resets the shared pin choice to null, the same state both pin actions clear before pinning.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto

/** Сбрасывает сообщение, выбранное для закрепления. */
@Suppress("FunctionName")
internal class ClearPinChoice(
    private val pinChoiceMessage: MutableState<MessageDto?>
) : () -> Unit {
    override fun invoke() {
        pinChoiceMessage.value = null
    }
}
