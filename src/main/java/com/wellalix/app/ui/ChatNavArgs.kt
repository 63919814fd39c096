/*
 * Holds values one screen hands to another, keyed by chat or user id, in concurrent maps shared
 * process-wide. Readers get a fallback or null when nothing was stored. The take methods remove
 * what they return, so each pending gallery start photo, composer focus or scroll target is used
 * at most once. Last messages are kept until replaced or cleared.
 */
package com.wellalix.app.ui

import android.net.Uri
import com.wellalix.app.data.model.MessageDto
import java.util.concurrent.ConcurrentHashMap

object ChatNavArgs {
    private val titles = ConcurrentHashMap<Long, String>()
    private val avatars = ConcurrentHashMap<Long, String>()
    private val storyNames = ConcurrentHashMap<Long, String>()
    /** Заголовок для полноэкранной фотогалереи пользователя. */
    private val galleryTitles = ConcurrentHashMap<Long, String>()
    /** Id фото, с которого открыть галерею пользователя. */
    private val galleryStartPhoto = ConcurrentHashMap<Long, Long>()
    private val lastMessages = ConcurrentHashMap<Long, MessageDto>()
    /**
     * A set backed by a concurrent map; a chat id in it is a pending request to focus the message
     * input.
     */
    private val focusComposerChats = java.util.Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())
    private val scrollToMessage = ConcurrentHashMap<Long, Long>()
    private val moderatorUserLabels = ConcurrentHashMap<Long, String>()

    fun putModeratorUserLabel(userId: Long, label: String) {
        // Blank input is stored as the default, so "   " becomes "Пользователь"; the getter's
        // fallback applies only to ids never stored.
        moderatorUserLabels[userId] = label.trim().ifBlank { "Пользователь" }
    }

    fun moderatorUserLabel(userId: Long, fallback: String = "Пользователь"): String =
        moderatorUserLabels[userId]?.takeIf { it.isNotBlank() } ?: fallback

    fun putChatTitle(chatId: Long, title: String) {
        // Trimmed; blank titles become "Chat" rather than being skipped.
        titles[chatId] = title.trim().ifBlank { "Chat" }
    }

    fun chatTitle(chatId: Long, fallback: String = "Chat"): String =
        titles[chatId]?.takeIf { it.isNotBlank() } ?: fallback

    fun putChatAvatar(chatId: Long, avatarUrl: String?) {
        // A null or blank URL keeps any avatar already stored instead of clearing it.
        val v = avatarUrl?.trim().orEmpty()
        if (v.isNotBlank()) avatars[chatId] = v
    }

    fun chatAvatar(chatId: Long): String? = avatars[chatId]

    fun putStoryName(userId: Long, name: String) {
        storyNames[userId] = name.trim().ifBlank { "Story" }
    }

    fun storyName(userId: Long, fallback: String = "Story"): String =
        storyNames[userId]?.takeIf { it.isNotBlank() } ?: fallback

    fun putGalleryTitle(userId: Long, title: String) {
        // Stored trimmed even when empty; galleryTitle then treats empty as missing and returns
        // the fallback.
        galleryTitles[userId] = title.trim()
    }

    fun galleryTitle(userId: Long, fallback: String = ""): String =
        galleryTitles[userId]?.takeIf { it.isNotBlank() } ?: fallback

    fun putGalleryStartPhoto(userId: Long, photoId: Long?) {
        // Null, zero or negative ids clear any pending start photo for that user.
        if (photoId != null && photoId > 0L) galleryStartPhoto[userId] = photoId
        else galleryStartPhoto.remove(userId)
    }

    /**
     * Removes the value, so a second call for the same user returns null.
     */
    fun takeGalleryStartPhoto(userId: Long): Long? = galleryStartPhoto.remove(userId)

    fun putLastMessage(chatId: Long, msg: MessageDto?) {
        // Null or non-positive ids are ignored, and the previous message stays.
        if (msg == null || msg.id <= 0L) return
        lastMessages[chatId] = msg
    }

    fun lastMessage(chatId: Long): MessageDto? = lastMessages[chatId]

    /**
     * Removes only if the stored message still has this id, so a newer message stored meanwhile
     * survives.
     */
    fun clearLastMessageIf(chatId: Long, messageId: Long) {
        val cur = lastMessages[chatId] ?: return
        if (cur.id == messageId) lastMessages.remove(chatId)
    }

    /**
     * Unlike putLastMessage, a null or invalid message removes the stored one.
     */
    fun putLastMessageOrClear(chatId: Long, msg: MessageDto?) {
        if (msg == null || msg.id <= 0L) {
            lastMessages.remove(chatId)
        } else {
            lastMessages[chatId] = msg
        }
    }

    fun requestFocusComposer(chatId: Long) {
        if (chatId > 0L) focusComposerChats.add(chatId)
    }

    /**
     * True once per request; the request is consumed.
     */
    fun takeFocusComposer(chatId: Long): Boolean {
        return focusComposerChats.remove(chatId)
    }

    fun requestScrollToMessage(chatId: Long, messageId: Long) {
        // Non-positive ids are ignored; a later request for the same chat replaces the earlier
        // target.
        if (chatId > 0L && messageId > 0L) scrollToMessage[chatId] = messageId
    }

    fun takeScrollToMessage(chatId: Long): Long? = scrollToMessage.remove(chatId)

    /**
     * Replaces slashes, backslashes, '?', '#' and line breaks with spaces, trims, keeps 120
     * characters, then percent-encodes; "a/b?c" becomes "a b c", then "a%20b%20c". A blank result
     * becomes "Chat".
     */
    fun encodeSegment(raw: String): String {
        val cleaned = raw.replace('/', ' ')
            .replace('\\', ' ')
            .replace('?', ' ')
            .replace('#', ' ')
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
            .take(120)
        return Uri.encode(cleaned.ifBlank { "Chat" })
    }
}
