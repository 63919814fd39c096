/*
 * Receives Firebase Cloud Messaging pushes and token refreshes, and routes each push by its "type"
 * data field. onMessageReceived first drops update-channel pushes. For message-like types it then
 * checks isForCurrentSession and clears the chat's tray entries when the push targets another
 * account. Message pushes update local caches and sync buses through the shared IO scope, then
 * pass a chain of suppression and dedupe checks before NotificationHelper shows anything. Call
 * pushes go to handleCallPush, which looks the call up in the repository and starts
 * IncomingCallRingService only when CallManager does not take it.
 */
package com.wellalix.app.notify

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.wellalix.app.call.CallManager
import com.wellalix.app.call.CallUiState
import com.wellalix.app.call.IncomingCallRingService
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.data.ws.WebSocketClient
import com.wellalix.app.entertainment.EntertainmentUnlockBus
import com.wellalix.app.ui.ChatNavArgs
import com.wellalix.app.update.ApkUpdateOfferStore
import dagger.hilt.android.AndroidEntryPoint
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Hilt injects the four lateinit fields when the service is created, so they are set before
 * onNewToken or onMessageReceived run.
 */
@AndroidEntryPoint
class QchatFirebaseMessagingService : Hilt_QchatFirebaseMessagingService() {

    @Inject lateinit var callManager: CallManager
    @Inject lateinit var chatRepo: ChatRepository
    @Inject lateinit var tokenStorage: TokenStorage
    @Inject lateinit var wsClient: WebSocketClient

    /**
     * SupervisorJob keeps one failing launch, such as cacheMessage throwing, from cancelling the
     * other coroutines in this scope; all work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        scope.launch {
            // runCatching swallows registration failures; the token is not retried here.
            runCatching { chatRepo.registerDeviceToken(token) }
        }
    }

    /** Push только для текущей сессии (toUserId / recipientId в data). */
    private fun isForCurrentSession(data: Map<String, String>): Boolean {
        // runBlocking holds the calling thread until the first emission; an exception counts as
        // logged out.
        val loggedIn = runBlocking {
            runCatching { tokenStorage.isLoggedIn().first() }.getOrDefault(false)
        }
        if (!loggedIn) return false
        // toUserId wins when it parses. For example toUserId="x" and recipientId="42" yields 42.
        // When neither parses, the push names no target and is accepted for the session.
        val pushUserId = data["toUserId"]?.toLongOrNull()
            ?: data["recipientId"]?.toLongOrNull()
            ?: return true
        // A missing or failing userId rejects a targeted push, because the current account cannot
        // be matched.
        val currentUserId = runBlocking {
            runCatching { tokenStorage.userId.first() }.getOrNull()
        } ?: return false
        return currentUserId == pushUserId
    }

    /** Убирает уведомления чата из шторки. */
    private fun cancelOsTray(chatId: Long) {
        // Zero is what callers pass when no chatId parsed, so nothing is cancelled then.
        if (chatId <= 0) return
        // runCatching keeps a failing system-service lookup or cancel from aborting push handling.
        runCatching {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Two ids are cleared: the chat id cut to Int, and the hash of "msg_<chatId>". For
            // chatId 15 these are 15 and "msg_15".hashCode().
            nm.cancel(chatId.toInt())
            nm.cancel("msg_$chatId".hashCode())
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing type becomes "", which takes the blank-type session check below and then the
        // else branch.
        val type = data["type"] ?: ""
        val msgType = data["msgType"] ?: ""

        // Update-channel pushes are ignored entirely. They match case-insensitively on type or
        // msgType, but shell_update is checked on type only.
        if (type.equals("pwa_update", true) || type.equals("pwa_canary", true) ||
            msgType.equals("pwa_update", true) || msgType.equals("pwa_canary", true) ||
            type.equals("shell_update", true)
        ) {
            return
        }

        // Only these exact types and a blank type get the session check; call, story, group_call
        // and invite pushes skip it.
        if (type == "new_message" || type == "missed_call" ||
            type == "message_reaction" || type == "update" ||
            type.isBlank()
        ) {
            if (!isForCurrentSession(data)) {
                // A missing or unparsable chatId passes 0, which cancelOsTray ignores.
                cancelOsTray(data["chatId"]?.toLongOrNull() ?: 0L)
                return
            }
        }

        when (type) {
            "call_ended" -> {
                // Pushes without a parsable callId are dropped here and below.
                data["callId"]?.toLongOrNull()?.let { callManager.onRemoteCallEnded(it) }
            }
            "call_answer" -> {
                data["callId"]?.toLongOrNull()?.let { callManager.onCallAnswerPush(it) }
            }
            "call" -> {
                handleCallPush(message, data)
            }
            "new_story" -> {
                // The story notification appears only while the WebSocket is disconnected, and
                // only when userId parses.
                if (!wsClient.isConnected) {
                    data["userId"]?.toLongOrNull()?.let { userId ->
                        val title = message.notification?.title ?: data["title"] ?: "История"
                        val body = message.notification?.body ?: data["body"] ?: "Новая история"
                        NotificationHelper.showStory(applicationContext, userId, title, body)
                    }
                }
            }
            "group_call" -> {
                // When neither chatId nor openChatId parses, this return leaves onMessageReceived
                // with no notification.
                val chatId = data["chatId"]?.toLongOrNull()
                    ?: data["openChatId"]?.toLongOrNull()
                    ?: return
                // The push is skipped if the chat is suppressed by ActiveChatTracker or was
                // notified recently.
                if (ActiveChatTracker.shouldSuppressNotification(chatId)) return
                if (NotificationHelper.wasRecentlyNotified(chatId)) return
                val title = message.notification?.title
                    ?: data["title"]
                    ?: data["openChatTitle"]
                    ?: "Групповой звонок"
                val body = message.notification?.body
                    ?: data["body"]
                    ?: "Идёт групповой звонок"
                val chatType = data["chatType"] ?: data["openChatType"] ?: "group"
                NotificationHelper.showMessage(
                    applicationContext,
                    chatId = chatId,
                    title = title,
                    body = body,
                    chatType = chatType,
                    isMention = false,
                    messageType = "group_call",
                )
            }
            "entertainment_unlocked" -> {
                val inviteeName = data["inviteeName"] ?: ""
                // The bus is signalled even in the foreground, with an empty name when inviteeName
                // is absent.
                EntertainmentUnlockBus.signal(inviteeName)
                val title = message.notification?.title
                    ?: data["title"]
                    ?: "Развлечения открыты!"
                val body = message.notification?.body
                    ?: data["body"]
                    ?: if (inviteeName.isNotBlank()) {
                        "$inviteeName зарегистрировался — «Развлечения» доступны · +100★"
                    } else {
                        "Друг зарегистрировался — «Развлечения» доступны · +100★"
                    }
                // The system notification is shown only when the app is in the background.
                if (!ActiveChatTracker.appInForeground) {
                    // chatId 0L is used because this notification belongs to no chat.
                    NotificationHelper.showMessage(
                        applicationContext,
                        chatId = 0L,
                        title = title,
                        body = body,
                        chatType = "private",
                        isMention = false,
                        messageType = "entertainment_unlocked",
                    )
                }
            }
            "invite_welcome" -> {
                val inviterName = data["inviterName"] ?: ""
                val title = message.notification?.title
                    ?: data["title"]
                    ?: "Добро пожаловать в Qchat!"
                val body = message.notification?.body
                    ?: data["body"]
                    ?: if (inviterName.isNotBlank()) {
                        "Вас пригласил $inviterName. «Развлечения» откроются, когда пригласите друга сами"
                    } else {
                        "Добро пожаловать в Qchat. «Развлечения» — после приглашения друга"
                    }
                // As with entertainment_unlocked, nothing is posted while the app is in the
                // foreground.
                if (!ActiveChatTracker.appInForeground) {
                    NotificationHelper.showMessage(
                        applicationContext,
                        chatId = 0L,
                        title = title,
                        body = body,
                        chatType = "private",
                        isMention = false,
                        messageType = "invite_welcome",
                    )
                }
            }
            else -> {
                val title = message.notification?.title ?: data["title"] ?: "Qchat"
                val body = message.notification?.body ?: data["body"] ?: "Новое сообщение"
                // Update status comes from msgType, not type, so type "update" with msgType "text"
                // is handled as an ordinary message.
                val isUpdate = msgType.equals("update", true)
                if (isUpdate) {
                    runCatching {
                        // A failing refresh request is ignored and handling continues.
                        ApkUpdateOfferStore.from(applicationContext).requestRefresh()
                    }
                }
                // The message counts as encrypted if the data flag says so or if the body text
                // looks encrypted.
                val isEncrypted = data["encrypted"] == "true" || MessagePreview.looksEncrypted(body)
                // A blank msgType defaults to "text" for the preview, the cached dto and msgKind.
                val kind = msgType.ifBlank { "text" }
                val preview = MessagePreview.format(
                    context = applicationContext,
                    type = kind,
                    body = body,
                    isEncrypted = isEncrypted,
                )
                val chatId = data["chatId"]?.toLongOrNull() ?: 0L
                val messageId = data["messageId"]?.toLongOrNull() ?: 0L
                // A dto is built only with positive chat and message ids and not for updates;
                // createdAt is the receive time on this device.
                if (chatId > 0 && messageId > 0 && !isUpdate) {
                    val senderId = data["senderId"]?.toLongOrNull() ?: 0L
                    val dto = MessageDto(
                        id = messageId,
                        chatId = chatId,
                        senderId = senderId,
                        type = kind,
                        body = body,
                        createdAt = Instant.now().toString(),
                    )
                    // The last message is stored synchronously, before the asynchronous
                    // cacheMessage finishes.
                    ChatNavArgs.putLastMessage(chatId, dto)
                    scope.launch {
                        chatRepo.cacheMessage(dto)
                    }
                }
                if (chatId > 0) {
                    // Любой push входящего сообщения — подтянуть ленту чата.
                    scope.launch {
                        // Both calls run in order in one coroutine, so the buses are asked only
                        // after syncIncomingMessage returns.
                        chatRepo.syncIncomingMessage(chatId)
                        MessageSyncBus.requestMessages(chatId)
                        MessageSyncBus.requestChatList()
                    }
                }
                // The sync above still runs when the notification is suppressed for the active
                // chat.
                if (chatId > 0 && ActiveChatTracker.shouldSuppressNotification(chatId)) {
                    return
                }
                // Клиентский дедуп уведомлений альбома по mediaGroupId.
                val mediaGroupId = data["mediaGroupId"]?.trim().orEmpty()
                // chatId may be 0 here, so album dedupe is keyed on whatever id parsed.
                if (mediaGroupId.isNotEmpty() && !AlbumNotifyDedupe.shouldNotify(chatId, mediaGroupId)) {
                    return
                }
                // FCM с блоком notification уже показан ОС в фоне — не дублировать.
                if (message.notification != null && !isUpdate) {
                    // The chat and message are recorded as notified before returning.
                    NotificationHelper.rememberNotified(chatId, messageId)
                    return
                }
                // Plain messages use wasRecentlyNotified's default window for the chat.
                if (!isUpdate && chatId > 0 && NotificationHelper.wasRecentlyNotified(chatId)) {
                    return
                }
                // Update pushes use a 120_000 ms window, so at most one update notification per
                // chat every two minutes.
                if (isUpdate && chatId > 0 && NotificationHelper.wasRecentlyNotified(chatId, 120_000L)) {
                    return
                }
                val chatType = data["chatType"] ?: "private"
                // Reactions count as mentions, whether signalled by type or by msgType "reaction".
                val mentioned = data["mentioned"] == "true" ||
                    type == "message_reaction" ||
                    data["msgType"] == "reaction"
                // type "message_reaction" always gives "reaction". A missed_call with blank
                // msgType gives "call", not the "text" default from kind.
                val msgKind = when {
                    type == "message_reaction" -> "reaction"
                    type == "missed_call" -> msgType.ifBlank { "call" }
                    else -> kind
                }
                // The formatted preview is shown, not the raw body.
                NotificationHelper.showMessage(
                    applicationContext,
                    chatId,
                    title,
                    preview,
                    chatType,
                    mentioned,
                    msgKind,
                    messageId = messageId,
                )
            }
        }
    }

    /**
     * Runs three synchronous guard checks, builds the display text, then does the call lookup and
     * possible ring start on the IO scope.
     */
    private fun handleCallPush(message: RemoteMessage, data: Map<String, String>) {
        // A missing callId becomes 0 and still reaches the guard checks and getCall.
        val callId = data["callId"]?.toLongOrNull() ?: 0L
        val callerId = data["callerId"]?.toLongOrNull()
        // Any one guard returning true ends handling: suppression for this call, a push from this
        // user, or a call already being handled.
        if (callManager.shouldSuppressIncomingNotify(callId)) return
        if (callerId != null && callManager.isSelfUser(callerId)) return
        if (callManager.isHandlingCall(callId)) return

        val title = message.notification?.title
            ?: data["title"]
            ?: data["callerName"]
            ?: "Входящий звонок"
        val body = message.notification?.body
            ?: data["body"]
            ?: if (data["callType"] == "video") "Входящий видеозвонок" else "Входящий звонок"

        // The repository lookup runs off the calling thread; title and body are fixed before it
        // starts.
        scope.launch {
            val callDto = chatRepo.getCall(callId).getOrNull()
            // qchatUi is true only when the lookup succeeds and ingestIncomingFromPush returns
            // true; a failed lookup gives false.
            val qchatUi = callDto?.let { callManager.ingestIncomingFromPush(it, title) } == true
            // The ring service starts only when CallManager did not take the call, no live call is
            // tracked and the call UI is Idle.
            if (!qchatUi && !ActiveCallTracker.isLiveCall() &&
                callManager.uiState.value == CallUiState.Idle
            ) {
                val isVideo = data["callType"] == "video"
                IncomingCallRingService.start(
                    applicationContext,
                    callId = callId,
                    title = title,
                    body = body,
                    isVideo = isVideo,
                )
            }
        }
    }
}
