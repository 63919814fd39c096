package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * 클립 상태 응답.
 * configured: 사용 가능 여부.
 * playback: 재생 방식.
 */
@Serializable
data class YtStatusResponse(
    val configured: Boolean = false,
    val playback: String = "",
)
