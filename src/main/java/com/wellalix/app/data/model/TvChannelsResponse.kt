package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * API-ответ с каналами для страны.
 */
@Serializable
data class TvChannelsResponse(
    val country: String,
    val channels: List<TvChannelDto> = emptyList(),
    val groups: List<String> = emptyList(),
    val groupInfos: List<TvGroupInfo> = emptyList(),
    val total: Int = 0,
)
