package com.wellalix.app.entertainment

/** 娱乐歌单条目 */
data class EntQueueItem(
    val id: String,
    val url: String,
    val title: String,
    val artist: String = "",
    val coverUrl: String? = null,
    val live: Boolean = false,
)
