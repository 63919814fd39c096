/*
 * Handles the inline reply and mark-as-read notification actions. Each action checks the chat id,
 * calls goAsync, runs the repository work on an IO coroutine, cancels the chat's notifications
 * when the work succeeds, and finishes the pending result in every path.
 */
package com.wellalix.app.notify

import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.util.Log
import com.wellalix.app.data.repository.ChatRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MessageNotifyActionReceiver : Hilt_MessageNotifyActionReceiver() {

    @Inject
    lateinit var chatRepo: ChatRepository

    /**
     * SupervisorJob keeps one failed action from cancelling the scope for later broadcasts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent?) {
        // The generated Hilt base injects chatRepo here, so chatRepo must not be used before this
        // call.
        super.onReceive(context, intent)
        if (intent == null) return
        when (intent.action) {
            ACTION_REPLY -> handleReply(context, intent)
            ACTION_MARK_READ -> handleMarkRead(context, intent)
        }
    }

    private fun handleMarkRead(context: Context, intent: Intent) {
        val chatId = intent.getLongExtra(EXTRA_CHAT_ID, 0L)
        if (chatId <= 0L) return
        val messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, 0L)
        // goAsync keeps the broadcast alive after onReceive returns; finish() in finally releases
        // it even when the work throws.
        val pending = goAsync()
        scope.launch {
            try {
                // Without a message id in the intent, this falls back to the cached chat's last
                // message. If that is also missing, markRead is skipped but the notifications are
                // still cancelled.
                val lastId = if (messageId > 0L) {
                    messageId
                } else {
                    chatRepo.getCachedChats()
                        .firstOrNull { it.id == chatId }
                        ?.lastMessage
                        ?.id
                        ?: 0L
                }
                if (lastId > 0L) {
                    chatRepo.markRead(chatId, lastId)
                }
                NotificationHelper.cancelChatMessages(context, chatId)
            } catch (e: Exception) {
                Log.w(TAG, "mark read failed: ${e.message}")
            } finally {
                pending.finish()
            }
        }
    }

    private fun handleReply(context: Context, intent: Intent) {
        val chatId = intent.getLongExtra(EXTRA_CHAT_ID, 0L)
        if (chatId <= 0L) return
        // Missing RemoteInput results or blank text return before goAsync, so nothing is sent.
        val results = RemoteInput.getResultsFromIntent(intent) ?: return
        val text = results.getCharSequence(KEY_TEXT_REPLY)?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        val pending = goAsync()
        scope.launch {
            try {
                val result = chatRepo.sendMessage(chatId, text, "text")
                // On failure the notification is kept and only a warning is logged.
                if (result.isSuccess) {
                    NotificationHelper.cancelChatMessages(context, chatId)
                } else {
                    Log.w(TAG, "inline reply failed: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "inline reply failed: ${e.message}")
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "MsgNotifyAction"
        const val ACTION_REPLY = "com.wellalix.app.notify.REPLY"
        const val ACTION_MARK_READ = "com.wellalix.app.notify.MARK_READ"
        const val EXTRA_CHAT_ID = "chatId"
        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_NOTIFY_ID = "notifyId"
        const val KEY_TEXT_REPLY = "qchat_remote_reply"
    }
}
