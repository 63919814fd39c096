/*
 * Always shows the message and sets twoFaEnabledState to true only on success; on failure it
 * leaves it unchanged, and it never clears codeState.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

class EnableTotpResultHandler(
    private val messageState: MutableState<String>,
    private val twoFaEnabledState: MutableState<Boolean>
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) { messageState.value = msg; if (success) twoFaEnabledState.value = true }
}
