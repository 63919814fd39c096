/*
 * Serializable announcement record whose fields all have defaults, so JSON missing any key still
 * decodes.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementDto(
    val id: String = "",
    val text: String = "",
    val mediaUrl: String? = null,
    val mediaType: String? = null,
    val at: String? = null,
)
