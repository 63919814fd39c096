package com.wellalix.app.ui.components

/**
 * Метаданные расшаренного трека. [title] по умолчанию «Трек».
 */
data class MusicShareMeta(
    val title: String = "Трек",
    val artist: String = "",
    val coverUrl: String? = null,
    val live: Boolean = false,
)
