/*
 * Serializable count plus viewer list; viewCount is stored separately, and viewers defaults to
 * empty when missing from input.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusViewersResponse(
    val viewCount: Int,
    val viewers: List<StatusViewerDto> = emptyList()
)
