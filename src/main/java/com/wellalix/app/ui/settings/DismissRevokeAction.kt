/*
 * Clears the pending revoke session to null, cancelling the confirmation step without calling the
 * view model.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.SessionDto

internal class DismissRevokeAction(
    private val pendingRevokeState: MutableState<SessionDto?>,
) : () -> Unit {
    override fun invoke() {
        pendingRevokeState.value = null
    }
}
