/*
 * Opens the fullscreen media viewer for one tapped item of an album bubble, serving as its (items,
 * index) callback. It takes the tapped item's url, picks the message to pair with it, and passes
 * that message, the url and all the caller-owned fullscreen and timestamp state on to
 * openChatMediaGallery. The picked message is never null, because msg is the last fallback.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.AlbumMediaItem
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.ui.components.resolvePlayableMediaUrl

import kotlin.Triple

internal class AlbumItemOpenAction(
    private val albumMsgs: List<MessageDto>?,
    private val msg: MessageDto,
    private val messages: State<List<MessageDto>>,
    private val fullscreenSaveMessageId: MutableState<Long?>,
    private val lastOpenMediaAt: MutableLongState,
    private val fullscreenAlbum: MutableState<Triple<List<AlbumMediaItem>, Int, Boolean>?>,
    private val fullscreenVideo: MutableState<Triple<String, String, Boolean>?>,
    private val fullscreenImage: MutableState<Triple<String, String, Boolean>?>,
) : (List<AlbumMediaItem>, Int) -> Unit {
    override fun invoke(
        albumItems: List<AlbumMediaItem>,
        index: Int,
    ): Unit {
        // An index outside albumItems gives a null url, so the url search below can never match
        // and the choice falls to albumMsgs by index or to msg.
        val url = albumItems.getOrNull(index)?.url
        // Prefer the album message at the same index, else the message whose media resolves to this url.
        val pickedMessage =
            albumMsgs?.getOrNull(index)
                ?: readMessages(messages).firstOrNull { message ->
                    val resolved = resolvePlayableMediaUrl(message.mediaUrl, message.id)
                        ?: resolveMediaUrl(message.mediaUrl)
                    // The playable resolver is tried first for each message, and a message whose
                    // media resolves to null never matches.
                    resolved != null && resolved == url
                } ?: msg
        openChatMediaGallery(
            fullscreenSaveMessageId,
            lastOpenMediaAt,
            messages,
            fullscreenAlbum,
            fullscreenVideo,
            fullscreenImage,
            pickedMessage,
            url,
        )
    }
}
