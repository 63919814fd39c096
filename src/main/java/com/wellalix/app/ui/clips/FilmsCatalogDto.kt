/*
 * Catalog response whose absent keys decode as ok, movie type, no items and null error.
 */
package com.wellalix.app.ui.clips

import kotlinx.serialization.Serializable

@Serializable
internal data class FilmsCatalogDto(
    val ok: Boolean = true,
    val type: String = "movie",
    val items: List<FilmItemDto> = emptyList(),
    val error: String? = null
)
