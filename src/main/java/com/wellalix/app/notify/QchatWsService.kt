/*
 * Keeps the chat WebSocket connected and turns incoming messages and new stories into system
 * notifications. onCreate mirrors the signed-in user's id and lowercased username into volatile
 * fields, then starts one job that collects two streams from the WebSocket client. Each message
 * passes a chain of early returns: own messages, answered calls, the open chat, recent repeats and
 * extra album items are dropped before a notification is built. onStartCommand connects only when
 * presence is allowed or a call is live, and onDestroy cancels all coroutines and disconnects
 * under the inverse condition.
 */
package com.wellalix.app.notify

import android.app.NotificationManager
import android.content.Intent
import android.os.IBinder
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.data.ws.WebSocketClient
import com.wellalix.app.update.ApkUpdateOfferStore
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

@AndroidEntryPoint
class QchatWsService : Hilt_QchatWsService() {

    @Inject lateinit var wsClient: WebSocketClient
    @Inject lateinit var tokenStorage: TokenStorage
    @Inject lateinit var chatRepo: ChatRepository

    /**
     * The SupervisorJob keeps a failing collector from cancelling its sibling collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * These are written by the token collectors and read by the message collectors. Until the
     * first emission they are null, so the own-message and mention checks cannot match.
     */
    @Volatile private var myId: Long? = null
    @Volatile private var myUsername: String? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.cancel(SERVICE_NOTIFICATION_ID)
        NotificationHelper.ensureChannels(this)

        scope.launch {
            tokenStorage.userId.collect { myId = it }
        }
        scope.launch {
            tokenStorage.currentUser.collect { myUsername = it?.username?.lowercase() }
        }

        job = scope.launch {
            // Lives only as long as the job, so types fetched here are forgotten when the service
            // is recreated.
            val chatTypeCache = mutableMapOf<Long, String>()

            launch {
                wsClient.messages.collect { msg ->
                    if (myId?.let { msg.senderId == it } == true) return@collect
                    // Answered calls are not notified
                    if (msg.type.equals("call", ignoreCase = true)) {
                        // A body that is not JSON, or has no outcome, counts as "missed", so only
                        // an explicit "answered" call is skipped.
                        val outcome = runCatching { JSONObject(msg.body).optString("outcome", "missed") }
                            .getOrDefault("missed")
                        if (outcome.equals("answered", ignoreCase = true)) return@collect
                    }

                    // Caching starts before the suppression and dedupe checks, so messages for the
                    // open chat and silenced album items are still stored.
                    launch { chatRepo.cacheMessage(msg) }

                    val suppressNotification = ActiveChatTracker.shouldSuppressNotification(msg.chatId)
                    if (suppressNotification) return@collect

                    if (msg.type.equals("update", ignoreCase = true)) {
                        // Предложение обновления освежаем всегда, а push показываем
                        // не чаще раза в 2 минуты.
                        runCatching { ApkUpdateOfferStore.from(this@QchatWsService).requestRefresh() }
                        // Update offers use a 2-minute window, while every other type relies on
                        // the helper's default window.
                        if (NotificationHelper.wasRecentlyNotified(msg.chatId, withinMs = 120_000L)) {
                            return@collect
                        }
                    } else {
                        // Не повторяем недавнее уведомление по этому чату.
                        if (NotificationHelper.wasRecentlyNotified(msg.chatId)) return@collect
                    }

                    // Один push на медиа-альбом: остальные фото группы тихо кэшируем через
                    // launch { cacheMessage } выше, но не дёргаем звук/окно.
                    if (!AlbumNotifyDedupe.shouldNotify(msg.chatId, msg.mediaGroupId)) return@collect

                    val displayTitle = MessagePreview.forMessage(this@QchatWsService, msg)
                    // The type is remembered per chat for the life of this job; the "private"
                    // fallback used when the lookup fails is not remembered.
                    val chatType = chatTypeCache[msg.chatId]
                        ?: runCatching { chatRepo.getChat(msg.chatId).getOrNull()?.type }.getOrNull()
                            ?.also { chatTypeCache[msg.chatId] = it }
                        ?: "private"

                    val senderName = msg.sender?.displayName ?: "Qchat"
                    val isGroup = chatType == "group" || chatType == "channel"
                    val contextTitle = if (isGroup) {
                        // This second chat lookup is not cached. A blank or missing title falls
                        // back to "Канал" or "Группа", and a group "Family" with sender "Ann"
                        // gives "Family · Ann".
                        val chatTitle = runCatching { chatRepo.getChat(msg.chatId).getOrNull()?.title }.getOrNull()
                            ?.takeIf { it.isNotBlank() }
                            ?: if (chatType == "channel") "Канал" else "Группа"
                        "$chatTitle · ${msg.sender?.displayName ?: "Участник"}"
                    } else {
                        senderName
                    }

                    // For encrypted bodies the readable preview is used, so the mention check
                    // below searches the preview, not the ciphertext.
                    val body = if (MessagePreview.looksEncrypted(msg.body, msg.isEncrypted)) {
                        displayTitle
                    } else {
                        msg.body
                    }
                    val username = myUsername
                    // With username "bob", a body "@Bob hi" counts as a mention because the match
                    // ignores case.
                    val mentioned = username?.let { body.contains("@$it", ignoreCase = true) } == true
                    // A reply to one of the user's own messages is flagged the same way as a
                    // mention.
                    val isReplyToMe = msg.replyToSenderId != null && myId != null && msg.replyToSenderId == myId
                    NotificationHelper.showMessage(
                        this@QchatWsService,
                        msg.chatId,
                        contextTitle,
                        displayTitle,
                        chatType,
                        isMention = mentioned || isReplyToMe,
                        messageType = msg.type,
                        messageId = msg.id,
                    )
                }
            }

            launch {
                wsClient.statusCreated.collect { st ->
                    if (myId?.let { st.userId == it } == true) return@collect
                    val who = st.user?.displayName?.takeIf { it.isNotBlank() } ?: "Контакт"
                    val preview = when {
                        // Text content wins over media type and is trimmed before being cut to 80
                        // characters.
                        st.content.isNotBlank() -> st.content.trim().take(80)
                        st.type == "image" -> "фото"
                        st.type == "video" -> "видео"
                        else -> "история"
                    }
                    NotificationHelper.showStory(
                        this@QchatWsService,
                        st.userId,
                        who,
                        "Новая история · $preview",
                    )
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            // A live call overrides a disallowed presence and also switches presenceAllowed on for
            // later checks.
            val allowed = wsClient.presenceAllowed || ActiveCallTracker.isLiveCall()
            if (!allowed) return@launch
            if (ActiveCallTracker.isLiveCall()) {
                wsClient.presenceAllowed = true
            }
            // Without a stored access token nothing connects, and the service stays idle.
            val token = tokenStorage.getAccessToken() ?: return@launch
            wsClient.ensureConnected(token)
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // is not read here.
        return START_STICKY
    }

    override fun onDestroy() {
        job?.cancel()
        scope.cancel()
        // The connection stays open while presence is allowed or a call is live. clearToken =
        // false keeps the stored token.
        if (!wsClient.presenceAllowed && !ActiveCallTracker.isLiveCall()) {
            runCatching { wsClient.disconnect(clearToken = false) }
        }
        getSystemService(NotificationManager::class.java)?.cancel(SERVICE_NOTIFICATION_ID)
        super.onDestroy()
    }

    /**
     * Binding is not supported, so clients control the service only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Also cleared in onCreate and onDestroy, so a notification under this id does not outlive
         * the service.
         */
        const val SERVICE_NOTIFICATION_ID = 42
    }
}
