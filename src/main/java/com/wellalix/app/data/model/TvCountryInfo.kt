package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Информация о стране с каналами.
 */
@Serializable
data class TvCountryInfo(
    val id: String,
    val title: String,
    val emoji: String = "",
    val color: String = "#E53935",
    val channelCount: Int = 0,
)
