package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** A titled row of the music home screen. */
@Serializable
data class YmShelfDto(
    val title: String = "",
    val items: List<YmShelfItemDto> = emptyList(),
)
