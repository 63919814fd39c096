/*
 * Serializable record pairing a matched user with the phone number that matched them.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ContactSyncMatchDto(
    val user: UserDto,
    val matchedPhone: String = "",
)
