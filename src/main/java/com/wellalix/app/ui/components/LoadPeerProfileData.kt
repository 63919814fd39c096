/*
 * Fetches a peer's profile music and gallery concurrently and publishes them into Compose state,
 * music first, then the gallery with its viewable photo count.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.ProfileMusicDto
import com.wellalix.app.media.ProfileMusicMemoryCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun loadPeerProfileData(
    scope: kotlinx.coroutines.CoroutineScope,
    userId: Long,
    api: QchatApi,
    music: MutableState<ProfileMusicDto?>,
    musicLoaded: MutableState<Boolean>,
    gallery: MutableState<ProfileGalleryDto?>,
    photoCount: MutableIntState,
) {
    // Both requests start before either is awaited, and runCatching turns a failed call into null.
    val musicDeferred = scope.async {
        runCatching { api.profileMusic(userId) }.getOrNull()
    }
    val galleryDeferred = scope.async {
        runCatching { api.userGallery(userId) }.getOrNull()
    }

    val m = musicDeferred.await()
    // A null result replaces only an empty state, so a failed fetch keeps music already shown; the
    // cache gets the same value.
    if (m != null || music.value == null) {
        music.value = m
        ProfileMusicMemoryCache.put(userId, m)
    }
    musicLoaded.value = true

    gallery.value = galleryDeferred.await()
    // A null gallery or a canView that isn't true gives 0.
    photoCount.intValue =
        if (gallery.value?.canView == true) {
            gallery.value?.photos?.size ?: 0
        } else {
            0
        }
}
