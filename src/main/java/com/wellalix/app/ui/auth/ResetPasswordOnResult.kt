/*
 * Handles the forgot-password reply. It clears resending, then puts the message in info on success
 * or in error on failure; a null message becomes an empty string, which the form hides.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ResetPasswordOnResult(
    private val resending: MutableState<Boolean>,
    private val info: MutableState<String>,
    private val error: MutableState<String>,
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, msg: String?) {
        resending.value = false
        if (ok) {
            info.value = msg.orEmpty()
        } else {
            error.value = msg.orEmpty()
        }
    }
}
