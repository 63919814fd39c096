/*
 * Serializable record pairing a UserDto with its viewedAt time, kept as an unparsed string.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusViewerDto(
    val user: UserDto,
    val viewedAt: String
)
