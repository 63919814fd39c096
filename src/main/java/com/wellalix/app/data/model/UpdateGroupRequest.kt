/*
 * Serializable group edit request for title and avatar URL, both null by default.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateGroupRequest(
    val title: String? = null,
    val avatarUrl: String? = null
)
