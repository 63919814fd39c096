/*
 * Holds a serializable summary of an invited user; every field has a default, so JSON missing any
 * key still decodes.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InviteeBriefDto(
    val userId: Long = 0,
    val displayName: String = "",
    val username: String = "",
    val avatarUrl: String? = null,
    val rewardedStars: Int = 0,
    val at: String? = null,
)
