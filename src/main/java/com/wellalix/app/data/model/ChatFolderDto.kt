/*
 * Serializable chat folder record; when decoded, a missing chatIds or sortOrder becomes an empty
 * list or zero.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatFolderDto(
    val id: Long,
    val name: String,
    val chatIds: List<Long> = emptyList(),
    val sortOrder: Int = 0,
)
