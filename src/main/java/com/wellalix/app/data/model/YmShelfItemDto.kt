/*
 * Serializable shelf entry; missing JSON keys fall back to defaults, so kind becomes "playlist"
 * and links stay null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class YmShelfItemDto(
    val id: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val coverUrl: String? = null,
    val webUrl: String? = null,
    val kind: String = "playlist",
)
