/*
 * Serializable comment on a status; when the embedded user is absent from the input, it decodes as
 * null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusCommentDto(
    val id: Long,
    val statusId: Long,
    val userId: Long,
    val body: String,
    val createdAt: String,
    val user: UserDto? = null,
)
