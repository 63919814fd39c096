package com.wellalix.app.ui.clips

import kotlinx.serialization.Serializable

/**
 * One film of the films catalogue (GET api/films/catalog) or its full metadata (GET api/films/meta),
 * which adds the episodes ([videos]) of a series. Every field has a default, so a sparse entry decodes.
 */
@Serializable
internal data class FilmItemDto(
    val id: String = "",
    val type: String = "movie",
    val title: String = "",
    val description: String = "",
    val poster: String = "",
    val background: String = "",
    val rating: String = "",
    val year: String = "",
    val runtime: String = "",
    val genres: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
    val director: String = "",
    val trailers: List<FilmTrailerDto> = emptyList(),
    val videos: List<FilmVideoDto> = emptyList(),
) {
    /** The card the panel shows, as [type]; null without an id or a title, as there is nothing to show or open. */
    fun toFilmUi(type: String): FilmUi? {
        if (id.isBlank() || title.isBlank()) return null
        return FilmUi(
            id = id, type = type, title = title, description = description, poster = poster, background = background,
            rating = rating, year = year, runtime = runtime, genres = genres, cast = cast, director = director,
            trailers = trailers.map { it.source }.filter { it.isNotBlank() }, videos = videos,
        )
    }
}
