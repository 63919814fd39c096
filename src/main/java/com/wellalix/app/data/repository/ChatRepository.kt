/*
 * Wraps each QchatApi call in runCatching, so a thrown network or parse error comes back as a
 * failed Result instead of escaping to the caller. Chat and message results are also written to
 * Room as CachedChat and CachedMessage rows, each carrying the whole DTO as JSON in payloadJson,
 * and the cached getters decode that JSON back. Outgoing texts go through PendingDao. The order of
 * calls is enqueuePendingText before the direct send, then removePending on success or
 * clearPendingInFlight on failure. Meanwhile the inFlight set keeps flushPending from sending the
 * same entry twice. Pinned, archived, muted, wallpaper and viewed-status state lives in
 * AppPreferences, and sticker packs live in a JSON file.
 */
package com.wellalix.app.data.repository

import android.content.Context
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.CachedChat
import com.wellalix.app.data.local.CachedMessage
import com.wellalix.app.data.local.ChatDao
import com.wellalix.app.data.local.ChatWallpaperOverride
import com.wellalix.app.data.local.MessageDao
import com.wellalix.app.data.local.PendingDao
import com.wellalix.app.data.local.PendingOutgoing
import com.wellalix.app.data.model.AddMembersRequest
import com.wellalix.app.data.model.CallIceRequest
import com.wellalix.app.data.model.CallSdpRequest
import com.wellalix.app.data.model.CallSignalRequest
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.ContactSyncRequest
import com.wellalix.app.data.model.CreateChatRequest
import com.wellalix.app.data.model.CreateFavoriteRequest
import com.wellalix.app.data.model.CreateGroupCallRequest
import com.wellalix.app.data.model.CreateStatusCommentRequest
import com.wellalix.app.data.model.CreateStatusRequest
import com.wellalix.app.data.model.DeleteChatRequest
import com.wellalix.app.data.model.DeviceTokenRequest
import com.wellalix.app.data.model.EditMessageRequest
import com.wellalix.app.data.model.GroupCallSignalRequest
import com.wellalix.app.data.model.JoinByTokenRequest
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.MuteChatRequest
import com.wellalix.app.data.model.PinFavoriteRequest
import com.wellalix.app.data.model.RevokeSessionRequest
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.SetChannelDescriptionRequest
import com.wellalix.app.data.model.SetChannelSlugRequest
import com.wellalix.app.data.model.StartCallRequest
import com.wellalix.app.data.model.SetPinnedRequest
import com.wellalix.app.data.model.SetRoleRequest
import com.wellalix.app.data.model.StatusComposeRequest
import com.wellalix.app.data.model.StatusReplyRequest
import com.wellalix.app.data.model.StickerPackDto
import com.wellalix.app.data.model.UpdateFavoriteRequest
import com.wellalix.app.data.model.UpdateGroupRequest
import com.wellalix.app.data.model.UpsertPublicKeyRequest
import com.wellalix.app.data.model.VideoEditRecipeDto
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import java.util.Collections
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MultipartBody

/**
 * Chats, messages, statuses, favourites and calls: each call goes to its endpoint and comes back
 * as a Result. Chats and messages are also kept in Room (read back while offline), and outgoing
 * texts wait in the pending queue until the server has them.
 */
@Singleton
class ChatRepository @Inject constructor(
    private val api: QchatApi,
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
    private val pendingDao: PendingDao,
    private val appPreferences: AppPreferences,
    @ApplicationContext private val appContext: Context,
) {
    /**
     * Decodes the payloadJson of cached rows and the sticker file. ignoreUnknownKeys skips keys
     * the DTO does not declare. coerceInputValues turns a null or unknown value for a non-null
     * field that has a default into that default, so the stored JSON still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /** Queue entries whose send is running now: flushPending leaves them to that send. */
    private val inFlight: MutableSet<Long> = Collections.synchronizedSet(mutableSetOf())

    /**
     * Written by getChats through syncPinnedFromServer and by setChatPinned through
     * setChatPinnedLocal.
     */
    val pinnedChats: Flow<Set<Long>> = appPreferences.pinnedChats

    // ---- chats ----

    /** The chat list; on success it replaces the cached list and the pinned/archived/muted sets. */
    suspend fun getChats(): Result<List<ChatDto>> = runCatching {
        // Runs first, so when the request throws, runCatching stops before clearAll and the old
        // cache stays untouched.
        val chats = api.getChats()
        // Clearing before inserting makes chats the server no longer lists disappear from the
        // cache.
        chatDao.clearAll()
        chatDao.insertAll(chats.map { it.toCached() })
        appPreferences.syncPinnedFromServer(chats.filter { it.isPinned }.map { it.id }.toSet())
        appPreferences.syncArchivedFromServer(chats.filter { it.isArchived }.map { it.id }.toSet())
        // A chat counts as muted when mutedUntil is non-blank, whatever time it holds. For
        // example, chats 3 and 7 with mutedUntil set and chat 9 with null or "" give the set {3,
        // 7}.
        appPreferences.syncMutedFromChats(chats.filter { !it.mutedUntil.isNullOrBlank() }.map { it.id }.toSet())
        chats
    }

    /**
     * A row with a null payload or JSON that fails to decode is dropped silently, so the list can
     * be shorter than the table.
     */
    suspend fun getCachedChats(): List<ChatDto> =
        chatDao.getAll().mapNotNull { c -> c.payloadJson?.let { runCatching { json.decodeFromString<ChatDto>(it) }.getOrNull() } }

    suspend fun getChat(chatId: Long): Result<ChatDto> = runCatching { api.getChat(chatId) }

    suspend fun createChat(username: String? = null, userId: Long? = null, secret: Boolean = false): Result<ChatDto> =
        runCatching { api.createChat(CreateChatRequest(userId = userId, username = username, isSecret = secret)) }

    suspend fun createGroupChat(title: String, memberIds: List<Long>): Result<ChatDto> =
        runCatching { api.createChat(CreateChatRequest(type = "group", title = title, memberIds = memberIds)) }

    suspend fun createChannelChat(title: String, memberIds: List<Long>, slug: String?, description: String?): Result<ChatDto> =
        runCatching {
            api.createChat(CreateChatRequest(type = "channel", title = title, memberIds = memberIds, slug = slug, description = description))
        }

    suspend fun updateGroup(chatId: Long, title: String?, avatarUrl: String? = null): Result<ChatDto> =
        runCatching { api.updateGroup(chatId, UpdateGroupRequest(title, avatarUrl)) }

    suspend fun uploadGroupAvatar(chatId: Long, part: MultipartBody.Part): Result<ChatDto> =
        runCatching { api.uploadGroupAvatar(chatId, part) }

    suspend fun addMembers(chatId: Long, userIds: List<Long>): Result<ChatDto> =
        runCatching { api.addMembers(chatId, AddMembersRequest(userIds)) }

    suspend fun removeMember(chatId: Long, userId: Long): Result<Map<String, Boolean>> =
        runCatching { api.removeMember(chatId, userId) }

    suspend fun setMemberRole(chatId: Long, userId: Long, role: String): Result<Map<String, Boolean>> =
        runCatching { api.setMemberRole(chatId, userId, SetRoleRequest(role)) }

    /**
     * forgetChat runs only after the server call returns; a failed leave keeps the chat and its
     * messages cached.
     */
    suspend fun leaveChat(chatId: Long): Result<Map<String, Boolean>> = runCatching {
        api.leaveChat(chatId).also { forgetChat(chatId) }
    }

    suspend fun deleteChat(chatId: Long, forEveryone: Boolean = false): Result<Map<String, Boolean>> = runCatching {
        // Same order as leaveChat: the local chat row and its messages are removed only once the
        // server has accepted the delete.
        api.deleteChat(chatId, DeleteChatRequest(forEveryone)).also { forgetChat(chatId) }
    }

    suspend fun clearChatHistory(chatId: Long): Result<Map<String, Boolean>> = runCatching {
        // Only the cached messages go; the chat row stays, with its last-message preview as
        // cached.
        api.clearChatHistory(chatId).also { messageDao.clearChat(chatId) }
    }

    suspend fun muteChat(chatId: Long, minutes: Int?): Result<Map<String, Boolean>> =
        runCatching { api.muteChat(chatId, MuteChatRequest(minutes)) }

    /** Pins on the server and in the local set that [pinnedChats] reads. */
    suspend fun setChatPinned(chatId: Long, pinned: Boolean): Result<Unit> = runCatching {
        api.setChatPinned(chatId, SetPinnedRequest(pinned))
        // Reached only if the server call did not throw, so a failed pin leaves the local set as
        // it was.
        appPreferences.setChatPinnedLocal(chatId, pinned)
    }

    /**
     * Device-only, with no server call and no Result wrapper.
     */
    suspend fun setChatWallpaper(chatId: Long, override: ChatWallpaperOverride) =
        appPreferences.setChatWallpaper(chatId, override)

    suspend fun clearChatWallpaper(chatId: Long) = appPreferences.clearChatWallpaper(chatId)

    suspend fun setChannelSlug(chatId: Long, slug: String?): Result<ChatDto> =
        runCatching { api.setChannelSlug(chatId, SetChannelSlugRequest(slug)) }

    suspend fun setChannelDescription(chatId: Long, description: String): Result<ChatDto> =
        runCatching { api.setChannelDescription(chatId, SetChannelDescriptionRequest(description)) }

    suspend fun rotateInviteToken(chatId: Long) = runCatching { api.rotateInviteToken(chatId) }

    suspend fun getChannelBySlug(slug: String) = runCatching { api.getChannelBySlug(slug) }

    suspend fun getChannelByInviteToken(token: String) = runCatching { api.getChannelByInviteToken(token) }

    /**
     * One field carries either a public slug or an invite token.
     */
    suspend fun joinChannel(slugOrToken: String): Result<ChatDto> =
        runCatching { api.joinChannel(JoinByTokenRequest(slugOrToken)) }

    // ---- messages ----

    /** One page, newest first from the server's view; older pages with [before]. Cached on success. */
    suspend fun getMessages(chatId: Long, before: Long? = null): Result<List<MessageDto>> = runCatching {
        // The page is inserted into the cache, but rows already cached for the chat are not
        // cleared.
        api.getMessages(chatId, before).also { page -> messageDao.insertAll(page.map { it.toCached() }) }
    }

    suspend fun getCachedMessages(chatId: Long): List<MessageDto> =
        messageDao.getMessages(chatId).map { it.toDto() }

    suspend fun cacheMessage(message: MessageDto) = messageDao.insertAll(listOf(message.toCached()))

    suspend fun deleteCachedMessage(messageId: Long) = messageDao.deleteById(messageId)

    /** clientSendKey lets the server drop a repeat of the same send. The sent message is cached. */
    suspend fun sendMessage(
        chatId: Long,
        body: String,
        type: String = "text",
        mediaUrl: String? = null,
        replyToId: Long? = null,
        isEncrypted: Boolean = false,
        scheduledAt: String? = null,
        clientSendKey: String? = null,
    ): Result<MessageDto> = runCatching {
        val sent = api.sendMessage(
            chatId,
            SendMessageRequest(
                body = body, type = type, mediaUrl = mediaUrl, replyToId = replyToId,
                isEncrypted = isEncrypted, scheduledAt = scheduledAt, clientMsgId = clientSendKey,
            ),
        )
        // A message whose chatId came back as 0 is cached under the chat it was sent to, so
        // getCachedMessages(chatId) finds it. The returned value is the unchanged server object.
        cacheMessage(if (sent.chatId == 0L) sent.copy(chatId = chatId) else sent)
        sent
    }

    suspend fun editMessage(chatId: Long, messageId: Long, body: String): Result<MessageDto> = runCatching {
        api.editMessage(chatId, messageId, EditMessageRequest(body)).also { cacheMessage(it) }
    }

    /**
     * The cache is not touched here; deleteCachedMessage and syncChatPreviewAfterDelete are the
     * separate steps for that.
     */
    suspend fun deleteMessage(chatId: Long, messageId: Long, forEveryone: Boolean = true): Result<Map<String, Boolean>> =
        runCatching { api.deleteMessage(chatId, messageId, forEveryone) }

    suspend fun markRead(chatId: Long, messageId: Long): Result<Unit> =
        runCatching { api.markRead(chatId, mapOf("messageId" to messageId)) }

    suspend fun searchMessages(query: String): Result<List<MessageDto>> = runCatching { api.searchMessages(query) }

    /** After a delete, the cached chat shows the newest message that is left as its preview. */
    suspend fun syncChatPreviewAfterDelete(chatId: Long, deletedIds: List<Long>, remaining: List<MessageDto>) {
        // Returns without a change when the chat is not cached or its payload does not decode.
        val cached = chatDao.getAll().firstOrNull { it.id == chatId } ?: return
        val chat = cached.payloadJson?.let { runCatching { json.decodeFromString<ChatDto>(it) }.getOrNull() } ?: return
        // Skips the deleted ids and any id at or below 0. With nothing left, last is null and the
        // preview is cleared.
        val last = remaining.filter { it.id !in deletedIds && it.id > 0 }.maxByOrNull { it.createdAt }
        // Re-encoding through toCached also refreshes lastMessageBody and lastMessageTime from the
        // new lastMessage.
        chatDao.insertAll(listOf(chat.copy(lastMessage = last).toCached()))
    }

    /** Media of a chat across its whole history, page by page (at most [maxPages]). */
    suspend fun getSharedMediaHistory(chatId: Long, maxPages: Int = 20): Result<List<MessageDto>> = runCatching {
        val media = mutableListOf<MessageDto>()
        var before: Long? = null
        // Example: the first page holds ids 100 down to 51, so before becomes 51 and the next
        // request asks for messages older than 51. The loop stops on an empty page, after maxPages
        // requests, or when a page's oldest id equals the cursor it was asked with, which keeps a
        // server that ignores before from repeating one page.
        repeat(maxPages) {
            // Any failed page fails the whole Result, and the media gathered so far is lost.
            val page = api.getMessages(chatId, before)
            if (page.isEmpty()) return@runCatching media
            // Media here means any message with a non-null mediaUrl, whatever its type.
            media += page.filter { it.mediaUrl != null }
            val oldest = page.minOf { it.id }
            if (oldest == before) return@runCatching media
            before = oldest
        }
        media
    }

    /** A push said a message arrived: fetch the newest page into the cache. */
    suspend fun syncIncomingMessage(chatId: Long) {
        // The Result is dropped, so a failed fetch leaves the cache as it was, with no error.
        getMessages(chatId)
    }

    /** Back in the foreground: refresh the chat list and the chat on screen, if any. */
    suspend fun syncForeground(openChatId: Long?) {
        getChats()
        // An id of 0 or below means no chat is open; both Results are ignored.
        if (openChatId != null && openChatId > 0) syncIncomingMessage(openChatId)
    }

    // ---- the pending-outgoing queue ----

    /** Queues a text under the screen's temporary id before its send starts (the send is in flight). */
    suspend fun enqueuePendingText(chatId: Long, localId: Long, body: String, replyToId: Long?, isEncrypted: Boolean) {
        // Marked in flight before the row exists, so a flushPending that reads the new row skips
        // it. In the other order, a flush between insert and mark could send the same text a
        // second time.
        inFlight += localId
        pendingDao.insert(
            PendingOutgoing(
                localId = localId, chatId = chatId, body = body, replyToId = replyToId,
                createdAt = Instant.now().toString(), isEncrypted = isEncrypted,
            ),
        )
    }

    suspend fun pendingForChat(chatId: Long): List<PendingOutgoing> = pendingDao.forChat(chatId)

    suspend fun resetPendingRetries(localId: Long) = pendingDao.resetRetries(localId)

    /**
     * Called after the direct send succeeds; the entry leaves both the set and the queue.
     */
    suspend fun removePending(localId: Long) {
        inFlight -= localId
        pendingDao.delete(localId)
    }

    /** The direct send failed: the entry stays queued for the next flush. */
    fun clearPendingInFlight(localId: Long) {
        // Only the in-flight mark goes; the row and its retry count stay, so the next flushPending
        // picks it up.
        inFlight -= localId
    }

    /**
     * Sends every queued message that no send is running for, oldest first. A sent one leaves the
     * queue (onSuccess); a failed one counts a retry, and after [MAX_RETRIES] it is dropped (onDrop).
     */
    suspend fun flushPending(
        onSuccess: suspend (localId: Long, server: MessageDto) -> Unit = { _, _ -> },
        onDrop: suspend (localId: Long, chatId: Long) -> Unit = { _, _ -> },
    ) {
        // Works on the list as read once at the start; entries queued during the loop wait for the
        // next flush.
        for (p in pendingDao.all()) {
            // Skips entries whose direct send is still running, and entries another flush is
            // sending now.
            if (p.localId in inFlight) continue
            inFlight += p.localId
            try {
                // The key "a-" plus the localId is the same on every attempt for an entry, so the
                // server can see repeats of one queued message.
                sendMessage(
                    p.chatId, p.body, type = p.type, mediaUrl = p.mediaUrl, replyToId = p.replyToId,
                    isEncrypted = p.isEncrypted, clientSendKey = "a-${p.localId}",
                ).onSuccess { sent ->
                    pendingDao.delete(p.localId)
                    onSuccess(p.localId, sent)
                }.onFailure {
                    // The stored count starts at 0 and grows by one per failed flush. With
                    // MAX_RETRIES 5, failures at counts 0 to 3 store 1 to 4, and the failure at
                    // count 4 deletes the entry and calls onDrop, which is the fifth failure.
                    if (p.retries + 1 >= MAX_RETRIES) {
                        pendingDao.delete(p.localId)
                        onDrop(p.localId, p.chatId)
                    } else {
                        pendingDao.updateRetries(p.localId, p.retries + 1)
                    }
                }
            } finally {
                // In finally, so the mark is cleared even when a callback throws; otherwise the
                // entry would be skipped for good.
                inFlight -= p.localId
            }
        }
    }

    // ---- statuses ----

    suspend fun getStatuses() = runCatching { api.getStatuses() }
    suspend fun getMyStatuses() = runCatching { api.getMyStatuses() }
    suspend fun getUserStatuses(userId: Long) = runCatching { api.getUserStatuses(userId) }

    suspend fun createStatus(type: String, text: String = "", mediaUrl: String? = null) =
        runCatching { api.createStatus(CreateStatusRequest(type, text, mediaUrl)) }

    suspend fun composeStatusVideo(mediaUrl: String, caption: String, edit: VideoEditRecipeDto) =
        runCatching { api.composeStatusVideo(StatusComposeRequest(mediaUrl, caption, edit)) }

    /** Uploads a status photo or video and gives its URL. */
    suspend fun uploadStatusMedia(part: MultipartBody.Part): Result<String> = runCatching { api.uploadStatusMedia(part).url }

    suspend fun viewStatus(statusId: Long) = runCatching { api.viewStatus(statusId) }

    /** Remembered on the device, so the ring around a seen status stays grey before the server says so. */
    suspend fun markStatusViewedLocal(statusId: Long) = appPreferences.addViewedStatusId(statusId)

    suspend fun likeStatus(statusId: Long) = runCatching { api.likeStatus(statusId) }
    suspend fun getStatusComments(statusId: Long) = runCatching { api.getStatusComments(statusId) }
    suspend fun addStatusComment(statusId: Long, body: String) =
        runCatching { api.addStatusComment(statusId, CreateStatusCommentRequest(body)) }
    suspend fun getStatusViewers(statusId: Long) = runCatching { api.getStatusViewers(statusId) }
    suspend fun deleteStatus(statusId: Long) = runCatching { api.deleteStatus(statusId) }
    suspend fun replyToStatus(statusId: Long, message: String) =
        runCatching { api.replyToStatus(statusId, StatusReplyRequest(message)) }

    // ---- users and contacts ----

    suspend fun getUser(userId: Long) = runCatching { api.getUser(userId) }
    suspend fun searchUsers(query: String) = runCatching { api.searchUsers(query) }
    suspend fun getContacts() = runCatching { api.getContacts() }
    suspend fun getBlockedUsers() = runCatching { api.getBlockedUsers() }
    suspend fun blockUser(userId: Long) = runCatching { api.blockUser(userId) }
    suspend fun unblockUser(userId: Long) = runCatching { api.unblockUser(userId) }
    suspend fun syncPhoneContacts(phones: List<String>) = runCatching { api.syncContacts(ContactSyncRequest(phones)) }

    // ---- favourites ----

    suspend fun getFavorites() = runCatching { api.getFavorites() }

    suspend fun createNoteFavorite(body: String, contentType: String? = null, attachmentUrl: String? = null) =
        runCatching { api.createFavorite(CreateFavoriteRequest(body = body, contentType = contentType, mediaUrl = attachmentUrl)) }

    suspend fun uploadFavoriteMedia(part: MultipartBody.Part) = runCatching { api.uploadFavoriteMedia(part) }
    suspend fun updateFavorite(id: Long, body: String) = runCatching { api.updateFavorite(id, UpdateFavoriteRequest(body = body)) }
    suspend fun deleteFavorite(id: Long) = runCatching { api.deleteFavorite(id) }
    suspend fun pinFavorite(id: Long, pinned: Boolean) = runCatching { api.pinFavorite(id, PinFavoriteRequest(pinned)) }

    // ---- stickers ----

    suspend fun getStickerPacks() = runCatching { api.getStickerPacks() }

    /** The last packs fetched, shown before the network answers; empty when none were saved. */
    fun getCachedStickerPacks(): List<StickerPackDto> = runCatching {
        // Not suspend: reads the file on the caller's thread. A missing file or bad JSON both give
        // an empty list.
        json.decodeFromString(ListSerializer(StickerPackDto.serializer()), stickerCacheFile().readText())
    }.getOrDefault(emptyList())

    fun saveStickerPacksCache(packs: List<StickerPackDto>) {
        // Overwrites the whole file; write errors are swallowed.
        runCatching { stickerCacheFile().writeText(json.encodeToString(ListSerializer(StickerPackDto.serializer()), packs)) }
    }

    /**
     * In filesDir, not cacheDir, so clearLocalCache leaves the sticker packs in place.
     */
    private fun stickerCacheFile() = File(appContext.filesDir, "sticker_packs.json")

    // ---- calls ----

    suspend fun startCall(calleeId: Long, chatId: Long?, callType: String, sdpOffer: String) =
        runCatching { api.startCall(StartCallRequest(calleeId, chatId, callType, sdpOffer)) }
    suspend fun answerCall(callId: Long, sdpAnswer: String) = runCatching { api.answerCall(callId, CallSignalRequest(sdpAnswer)) }
    suspend fun declineCall(callId: Long) = runCatching { api.declineCall(callId) }
    suspend fun callHeartbeat(callId: Long) = runCatching { api.callHeartbeat(callId) }
    suspend fun getCall(callId: Long) = runCatching { api.getCall(callId) }
    suspend fun endCall(callId: Long) = runCatching { api.endCall(callId) }
    suspend fun sendIce(callId: Long, candidate: String, sdpMid: String?, sdpMLineIndex: Int?) =
        runCatching { api.sendIce(callId, CallIceRequest(candidate, sdpMid, sdpMLineIndex)) }
    suspend fun sendCallSdp(callId: Long, type: String, sdp: String) = runCatching { api.sendCallSdp(callId, CallSdpRequest(type, sdp)) }
    suspend fun getCallHistory() = runCatching { api.getCallHistory() }
    suspend fun getIceServers() = runCatching { api.getIceServers() }
    suspend fun createGroupCall(chatId: Long, callType: String) = runCatching { api.createGroupCall(CreateGroupCallRequest(chatId, callType)) }
    suspend fun joinGroupCall(callId: Long) = runCatching { api.joinGroupCall(callId) }

    /** endForAll: the host ends the call for everyone instead of leaving it. */
    suspend fun leaveGroupCall(callId: Long, endForAll: Boolean = false) =
        runCatching { if (endForAll) api.endGroupCall(callId) else api.leaveGroupCall(callId) }

    suspend fun endGroupCall(callId: Long) = runCatching { api.endGroupCall(callId) }

    suspend fun sendGroupCallSignal(
        callId: Long,
        targetUserId: Long,
        type: String,
        sdp: String? = null,
        candidate: String? = null,
        sdpMid: String? = null,
        sdpMLineIndex: Int? = null,
    ) = runCatching {
        api.groupCallSignal(callId, GroupCallSignalRequest(targetUserId, type, sdp, candidate, sdpMid, sdpMLineIndex))
    }

    // ---- sessions, device, keys ----

    suspend fun getSessions() = runCatching { api.getSessions() }
    suspend fun revokeSession(token: String) = runCatching { api.revokeSession(RevokeSessionRequest(token)) }
    suspend fun terminateOtherSessions() = runCatching { api.terminateOtherSessions() }

    /** True when the server took the push token. */
    suspend fun registerDeviceToken(token: String): Result<Boolean> =
        runCatching { api.registerDeviceToken(DeviceTokenRequest(token))["ok"] ?: true }

    suspend fun upsertPublicKey(publicKey: String) = runCatching { api.upsertPublicKey(UpsertPublicKeyRequest(publicKey)) }

    // ---- the local cache ----

    suspend fun getCacheStats(): CacheStats {
        // DB_NAME is the same name AppProviders.database opens, so this is that Room file; only
        // its own length is counted.
        val db = appContext.getDatabasePath(DB_NAME)
        return CacheStats(
            messagesBytes = if (db.exists()) db.length() else 0L,
            mediaBytes = dirSize(File(appContext.filesDir, "chat_downloads")),
            cacheBytes = dirSize(appContext.cacheDir),
            messageCount = messageDao.count(),
        )
    }

    /** Drops cached messages and chats, downloaded media and the cache directory; the queue stays. */
    suspend fun clearLocalCache() {
        // The pending queue, the preferences and the sticker file are not touched.
        messageDao.clearAll()
        chatDao.clearAll()
        File(appContext.filesDir, "chat_downloads").deleteRecursively()
        // Deletes what is inside cacheDir but keeps the directory itself; a null listing deletes
        // nothing.
        appContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Entries for this chat in the pending queue stay.
     */
    private suspend fun forgetChat(chatId: Long) {
        chatDao.deleteById(chatId)
        messageDao.clearChat(chatId)
    }

    private fun dirSize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * lastMessageTime falls back to updatedAt when there is no last message. The full DTO goes
     * into payloadJson, so getCachedChats gets back every field, not only these columns.
     */
    private fun ChatDto.toCached() = CachedChat(
        id = id, type = type, title = title, lastMessageBody = lastMessage?.body,
        lastMessageTime = lastMessage?.createdAt ?: updatedAt, unreadCount = unreadCount,
        memberNames = members.joinToString(", ") { it.displayName }, payloadJson = json.encodeToString(this),
    )

    private fun MessageDto.toCached() = CachedMessage(
        id = id, chatId = chatId, senderId = senderId, type = type, body = body, mediaUrl = mediaUrl,
        replyToId = replyToId, createdAt = createdAt, senderName = sender?.displayName, payloadJson = json.encodeToString(this),
    )

    /**
     * Prefers the stored JSON. When it is missing or does not decode, the message is rebuilt from
     * the columns alone, and fields with no column, such as sender, take MessageDto's defaults.
     */
    private fun CachedMessage.toDto(): MessageDto =
        payloadJson?.let { runCatching { json.decodeFromString<MessageDto>(it) }.getOrNull() }
            ?: MessageDto(id = id, chatId = chatId, senderId = senderId, type = type, body = body, mediaUrl = mediaUrl, replyToId = replyToId, createdAt = createdAt)

    companion object {
        /** Sends of one queued message before it is given up. */
        const val MAX_RETRIES = 5

        /** The Room file the app module opens. */
        const val DB_NAME = "qchat.db"
    }
}
