/*
 * Carries a serializable link preview: absent text fields become empty strings, and other absent
 * details become null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LinkPreviewDto(
    val url: String,
    val title: String = "",
    val description: String = "",
    val imageUrl: String? = null,
    val entityType: String? = null,
    val memberCount: Int? = null,
    val slug: String? = null,
    val entityId: Long? = null,
    val avatarUrl: String? = null,
) {
    /**
     * Prefers imageUrl unless it is null or blank, then avatarUrl under the same test; e.g.
     * imageUrl " " with avatarUrl "a.png" gives "a.png", and both blank gives null.
     */
    fun resolvedImageUrl(): String? =
        imageUrl?.takeIf { it.isNotBlank() } ?: avatarUrl?.takeIf { it.isNotBlank() }
}
