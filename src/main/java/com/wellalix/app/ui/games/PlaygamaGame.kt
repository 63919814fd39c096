package com.wellalix.app.ui.games

/**
 * One game of the Playgama catalog: [coverUrl] for the grid card (icon first), [thumbnailUrl]
 * (banner first), [gameUrl] for the player WebView, [genres] for the genre tabs.
 */
data class PlaygamaGame(
    val slug: String,
    val title: String,
    val coverUrl: String,
    val thumbnailUrl: String,
    val gameUrl: String,
    val genres: List<String>,
)
