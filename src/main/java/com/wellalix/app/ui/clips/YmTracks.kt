package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.YmShelfDto

/** The music panel's own preferences: the link flag and name, the chosen source, the play history. */
private const val MUSIC_PREFS = "qchat_music_lib_v1"

/**
 * Reloads the music service's link status and then the open tab's list (chart, likes, search or
 * home) into the panel's states; [ymSearchHint] gets the server's hint, e.g. why a list is empty.
 */
internal suspend fun refreshYmTracks(
    context: Context,
    ymLinked: MutableState<Boolean>,
    query: MutableState<String>,
    api: QchatApi,
    ymSearchHint: MutableState<String>,
    ymTracks: MutableState<List<MusicTrackDto>>,
    ymTab: MutableState<String>,
    likes: MutableState<List<String>>,
    ymShelves: MutableState<List<YmShelfDto>>,
    error: MutableState<String?>,
) {
    val st = api.ymStatus()
    ymLinked.value = st.linked
    context.getSharedPreferences(MUSIC_PREFS, Context.MODE_PRIVATE).edit().putBoolean("ym_linked", st.linked).apply()
    error.value = st.error
    if (!st.linked) {
        ymTracks.value = emptyList()
        ymShelves.value = emptyList()
        return
    }
    val list = when (ymTab.value) {
        "likes" -> api.ymLikes().also { l -> likes.value = l.tracks.map { it.id } }
        "search" -> api.ymSearch(query.value.trim())
        "home" -> api.ymHome().also { ymShelves.value = it.shelves }.chart
        else -> api.ymChart()
    }
    ymSearchHint.value = list.hint.orEmpty()
    ymTracks.value = list.tracks.map { MusicTrackDto(id = it.id, title = it.title, artist = it.artist, coverUrl = it.coverUrl) }
}

/** Remembers which music source the panel shows ("yandex" once linked) for the next visit. */
internal fun persistYmSource(context: Context, ymSource: MutableState<String>, source: String) {
    ymSource.value = source
    context.getSharedPreferences(MUSIC_PREFS, Context.MODE_PRIVATE).edit().putString("ym_source", source).apply()
}

/** Stores the ids of the tracks played last, newest first. */
internal fun saveHistory(context: Context, history: List<String>) {
    context.getSharedPreferences(MUSIC_PREFS, Context.MODE_PRIVATE).edit().putString("history", history.joinToString("\n")).apply()
}

/** The history [saveHistory] stored. */
internal fun loadHistory(context: Context): List<String> =
    context.getSharedPreferences(MUSIC_PREFS, Context.MODE_PRIVATE).getString("history", null)?.split("\n")?.filter { it.isNotBlank() }.orEmpty()

/** A media path made absolute against the backend (full http(s) links stay); null when blank. */
internal fun absUrl(path: String?): String? {
    val p = path?.trim().orEmpty()
    return when {
        p.isEmpty() -> null
        p.startsWith("http") -> p
        else -> BackendUrl.base.trimEnd('/') + "/" + p.trimStart('/')
    }
}
