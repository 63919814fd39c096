package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Missing JSON fields take these defaults: visible to everyone, not manageable, empty lists.
 */
@Serializable
data class ProfileGalleryDto(
    val ownerId: Long,
    val whoSees: String = "everyone",
    val canView: Boolean = true,
    val canManage: Boolean = false,
    val photos: List<ProfileGalleryPhotoDto> = emptyList(),
    val deniedUserIds: List<Long> = emptyList(),
    val deniedUsers: List<ProfileGalleryDeniedUserDto> = emptyList(),
    /** Short notice the gallery screen shows above the photos, when the server sends one. */
    val noticeShort: String? = null,
    /** Recent viewers the owner sees as chips, when the server sends them. */
    val viewers: List<ProfileGalleryDeniedUserDto>? = null,
)
