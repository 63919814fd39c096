/*
 * Display-ready film record. Only director and videos have defaults, so every other field must be
 * supplied at construction.
 */
package com.wellalix.app.ui.clips

internal data class FilmUi(
    val id: String,
    val type: String,
    val title: String,
    val description: String,
    val poster: String,
    val background: String,
    val rating: String,
    val year: String,
    val runtime: String,
    val genres: List<String>,
    val cast: List<String>,
    val director: String = "",
    val trailers: List<String>,
    val videos: List<FilmVideoDto> = emptyList()
)
