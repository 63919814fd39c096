package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** A channel's new invite after POST /api/channels/{id}/rotate-invite. */
@Serializable
data class InviteLinkDto(
    val token: String = "",
    val inviteLink: String? = null,
)
