/*
 * Acts as a (url) callback for one message and does the same pass-through as OpenMediaUrlFirst.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.AlbumMediaItem

import kotlin.Triple

internal class OpenMediaUrlSecond(
    private val msg: MessageDto,
    private val fullscreenSaveMessageId: MutableState<Long?>,
    private val lastOpenMediaAt: MutableLongState,
    private val messages: State<List<MessageDto>>,
    private val fullscreenAlbum: MutableState<Triple<List<AlbumMediaItem>, Int, Boolean>?>,
    private val fullscreenVideo: MutableState<Triple<String, String, Boolean>?>,
    private val fullscreenImage: MutableState<Triple<String, String, Boolean>?>,
) : (String) -> Unit {
    override fun invoke(url: String): Unit {
        // Every tap sends this action's fixed msg together with the url the view supplies, plus
        // the caller's shared viewer state, open timestamp and message list, to
        // openChatMediaGallery.
        openChatMediaGallery(
            fullscreenSaveMessageId,
            lastOpenMediaAt,
            messages,
            fullscreenAlbum,
            fullscreenVideo,
            fullscreenImage,
            msg,
            url,
        )
    }
}
