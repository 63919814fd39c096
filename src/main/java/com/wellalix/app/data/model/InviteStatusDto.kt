/*
 * Carries a user's invite code, links, invite progress toward a required count, an unlock flag and
 * the invitee list.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding JSON that lacks a key still succeeds; requiredInvites
 * then becomes 1.
 */
@Serializable
data class InviteStatusDto(
    val inviteCode: String = "",
    val inviteLink: String = "",
    val appLink: String = "",
    val invitedCount: Int = 0,
    val requiredInvites: Int = 1,
    val entertainmentUnlocked: Boolean = false,
    val invitees: List<InviteeBriefDto> = emptyList(),
)
