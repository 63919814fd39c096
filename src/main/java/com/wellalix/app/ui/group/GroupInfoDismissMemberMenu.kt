/*
 * Wraps a no-argument callback that closes the member menu by setting the shared member state to
 * null.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.UserDto

internal class GroupInfoDismissMemberMenu(private val memberMenuFor: MutableState<UserDto?>) : Function0<Unit> {
    override operator fun invoke() {
        memberMenuFor.value = null
    }
}
