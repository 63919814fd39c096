/*
 * Sends a 👍/👎 vote for a message through the chat API on the IO dispatcher. Only when the call
 * succeeds is the vote stored in prefs under "fb_<messageId>" and pushed into the Compose state.
 * Either way, a short toast reports the outcome.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.gif.GifRepository
import com.wellalix.app.data.model.QubiFeedbackRequest

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Отправка оценки ответа (👍/👎) и синхронизация UI с prefs. */
internal suspend fun sendQubiAnswerVote(
    prefs: SharedPreferences,
    messageId: Long,
    vote: String,
    context: Context,
    chatId: Long?,
    voted: MutableState<String>,
) {
    val ok = withContext(Dispatchers.IO) {
        // runCatching turns any thrown error, such as a network failure, into false, so the
        // failure toast appears instead of a crash.
        runCatching {
            EntryPointAccessors.fromApplication(
                context.applicationContext,
                GifRepository.ApiEntryPoint::class.java,
            ).qchatApi()
                .qubiFeedback(
                    QubiFeedbackRequest(
                        messageId,
                        chatId ?: 0L,
                        vote,
                    ),
                )
        }.isSuccess
    }
    if (ok) {
        // The vote is saved only after the server accepts it, so a failed send leaves the stored
        // vote unchanged.
        prefs.edit().putString("fb_$messageId", vote).apply()
        voted.value = vote
        Toast.makeText(
            context,
            if (vote == "up") "Спасибо за 👍" else "Спасибо — учтём",
            Toast.LENGTH_SHORT,
        ).show()
    } else {
        Toast.makeText(context, "Не удалось отправить оценку", Toast.LENGTH_SHORT).show()
    }
}
