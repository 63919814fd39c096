/*
 * Serializable model of a profile showcase holding its owner id, view and manage flags, and
 * blocks; fields missing from input take the declared defaults.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileShowcaseDto(
    val ownerId: Long = 0,
    val canView: Boolean = true,
    val canManage: Boolean = false,
    val blocks: List<ProfileShowcaseBlockDto> = emptyList(),
)
