/*
 * Confirms revoking one captured session by clearing the pending state first, then asking the view
 * model to revoke it.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.SessionDto

internal class RevokeSessionAction(
    private val session: SessionDto,
    private val vm: SessionsViewModel,
    private val pendingRevokeState: MutableState<SessionDto?>,
) : () -> Unit {
    override fun invoke() {
        pendingRevokeState.value = null
        vm.revoke(session)
    }
}
