/*
 * Serializable pairing of a chart track list with shelves; each takes its default when absent.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class YmHomeDto(
    val chart: YmTrackListDto = YmTrackListDto(),
    val shelves: List<YmShelfDto> = emptyList(),
)
