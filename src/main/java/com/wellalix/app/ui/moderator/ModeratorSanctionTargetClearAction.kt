/*
 * Clears the sanction target by setting it to null, which ModeratorSanctionSubmitAction treats as
 * nothing to submit.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.UserDto

internal class ModeratorSanctionTargetClearAction(
    private val sanctionTarget: MutableState<UserDto?>,
) : Function0<Unit> {
    override fun invoke() {
        setSanctionTarget(sanctionTarget, null)
    }
}
