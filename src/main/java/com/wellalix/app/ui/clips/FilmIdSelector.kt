/*
 * Function object returning a film's id, passable as a FilmUi-to-String lambda.
 */
package com.wellalix.app.ui.clips

internal object FilmIdSelector : Function1<FilmUi, String> {
    override fun invoke(film: FilmUi): String = film.id
}
