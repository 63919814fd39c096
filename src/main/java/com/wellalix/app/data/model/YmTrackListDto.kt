package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Универсальный список треков. `source` указывает, откуда пришли треки.
 */
@Serializable
data class YmTrackListDto(
    val tracks: List<YmTrackDto> = emptyList(),
    val source: String = "yandex",
    val hint: String? = null,
    val uid: Long? = null,
    val kind: Long? = null,
    val trackCount: Int? = null,
)
