package com.wellalix.app.ui.games

/**
 * Параметры запуска конкретной игры из каталога Playgama.
 *  • slug — идентификатор игры.
 *  • url — прямой URL страницы игры.
 *  • title/icon/score/playerName/chatId — метаданные запуска.
 * Конкретная игра открывается, если задан slug или url.
 */
data class PlaygamaLaunch(
    val chatId: Long = 0L,
    val slug: String = "",
    val title: String = "",
    val icon: String = "",
    val url: String = "",
    val score: Int = 0,
    val playerName: String = ""
) {
    /**
     * A slug or url of only whitespace counts as unset; chatId, title and score never affect this.
     */
    val openSpecific: Boolean get() = slug.isNotBlank() || url.isNotBlank()
}
