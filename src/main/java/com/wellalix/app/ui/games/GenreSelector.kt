/*
 * Click action bound to one genre id. Each call writes that id into the shared genre state, so
 * repeated clicks leave the state unchanged.
 */
package com.wellalix.app.ui.games

import androidx.compose.runtime.MutableState

internal class GenreSelector : () -> Unit {
    private lateinit var genre: MutableState<String>
    private lateinit var id: String

    constructor(
        id: String,
        genre: MutableState<String>,
    ) {
        this.id = id
        this.genre = genre
    }
    override fun invoke() {
        genre.value = id
    }
}
