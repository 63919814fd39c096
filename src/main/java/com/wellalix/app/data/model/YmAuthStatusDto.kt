/*
 * Serializable account-link status; missing fields decode as unlinked and not pending, with no
 * display name or error.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class YmAuthStatusDto(
    val linked: Boolean = false,
    val displayName: String? = null,
    val pending: Boolean = false,
    val error: String? = null,
)
