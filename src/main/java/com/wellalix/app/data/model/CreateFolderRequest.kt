/*
 * Serializable request body carrying a folder name plus chat IDs, defaulting to an empty list.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateFolderRequest(
    val name: String,
    val chatIds: List<Long> = emptyList(),
)
