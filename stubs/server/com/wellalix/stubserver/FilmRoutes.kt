/*
 * Stands for: the backend's films service, a proxy to an outside film index that this machine can't
 * reach. It serves the catalogue and the metadata of the films the store holds (Store.films, empty at
 * start; a test adds them).
 */
package com.wellalix.stubserver

import com.wellalix.app.ui.clips.FilmItemDto
import com.wellalix.app.ui.clips.FilmsCatalogDto
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/** The films the server holds, in the order they were added; each is a "movie" or a "series" (with its episodes). */
class FilmShelf {
    internal val items = mutableListOf<FilmItemDto>()
}

/** "movie" when absent; anything but "movie" or "series" is refused. */
private fun filmType(type: String?): String =
    (type ?: "movie").takeIf { it == "movie" || it == "series" } ?: badRequest("type is movie or series")

fun Route.filmRoutes(store: Store) {
    // The catalogue lists the films of one type; the episodes come with a film's metadata only.
    get("/api/films/catalog") {
        val type = filmType(call.request.queryParameters["type"])
        call.respond(store.tx { FilmsCatalogDto(type = type, items = films.items.filter { it.type == type }.map { it.copy(videos = emptyList()) }) })
    }
    get("/api/films/meta") {
        val type = filmType(call.request.queryParameters["type"])
        val id = call.request.queryParameters["id"] ?: badRequest("id is required")
        call.respond(store.tx { films.items.firstOrNull { it.id == id && it.type == type } ?: notFound("Film not found") })
    }
}
