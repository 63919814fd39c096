/*
 * Returns a callback that readies a ban by filling the caller-owned sanction states and naming the
 * given user as target.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.UserDto

/**
 * The reason is emptied on each call so earlier text does not carry over.
 */
internal fun banTargetAction(
    sanctionType: MutableState<String>,
    sanctionDays: MutableState<String>,
    sanctionReason: MutableState<String>,
    sanctionTarget: MutableState<UserDto?>,
): (UserDto) -> Unit = { user ->
        sanctionType.value = "ban"
        sanctionDays.value = "7"
        sanctionReason.value = ""
        sanctionTarget.value = user
    }
