/*
 * Serializable video entry whose defaults let absent keys decode as empty strings or zero.
 */
package com.wellalix.app.ui.clips

import kotlinx.serialization.Serializable

@Serializable
internal data class FilmVideoDto(
    val id: String = "",
    val title: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val released: String = "",
    val thumbnail: String = "",
    val overview: String = ""
)
