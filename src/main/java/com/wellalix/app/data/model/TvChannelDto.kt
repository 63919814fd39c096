/*
 * Serializable record of one TV channel; missing logoUrl, group and groupTitle decode to their
 * defaults.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TvChannelDto(
    val id: String,
    val title: String,
    val logoUrl: String = "",
    val streamUrl: String,
    val group: String = "General",
    val groupTitle: String = ""
)
