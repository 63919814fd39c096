package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * 클립 페이지 응답 래퍼.
 * items 는 ClipItemDto 목록.
 */
@Serializable
data class YtPageResponse(
    val source: String = "",
    val configured: Boolean = true,
    val nextPageToken: String? = null,
    val channelTitle: String? = null,
    val channelId: String? = null,
    val items: List<ClipItemDto> = emptyList(),
    val error: String? = null,
)
