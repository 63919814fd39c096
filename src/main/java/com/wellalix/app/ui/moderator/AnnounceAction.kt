/*
 * Sends a moderator announcement, built from shared Compose state, when invoked as a no-argument
 * callback. Inside a coroutine it checks the target for the "user" segment and calls the API. On
 * success it clears the text and media fields and refreshes the announceStats line. Send failures
 * are shown as a toast.
 */
package com.wellalix.app.ui.moderator

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModAnnounceRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Действие отправки объявления модератора. */
internal class AnnounceAction(
  private val scope: CoroutineScope,
  private val broadcastTargetId: MutableState<String>,
  private val broadcastSeg: MutableState<String>,
  private val context: Context,
  private val api: QchatApi,
  private val broadcastText: MutableState<String>,
  private val broadcastMedia: MutableState<String>,
  private val broadcastAsDm: MutableState<Boolean>,
  private val announceStats: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      // A blank or non-numeric id becomes 0, so " 42 " gives 42 while "abc" gives 0, which the
      // check below treats as no user chosen.
      val uid = broadcastTargetId.value
        .trim().toLongOrNull() ?: 0L
      if (broadcastSeg.value == "user" && uid <= 0) {
        toast(context, "Выберите пользователя")
        return@launch
      }
      // The target id is sent only for the "user" segment with a positive id, and blank media goes
      // as null.
      val res = runCatching {
        api.moderatorAnnounce(
          ModAnnounceRequest(
            text = broadcastText.value,
            segment = broadcastSeg.value,
            targetUserId = uid.takeIf { it > 0 && broadcastSeg.value == "user" },
            mediaUrl = broadcastMedia.value.trim().takeIf { it.isNotBlank() },
            asDm = broadcastAsDm.value,
          ),
        )
      }
      res.onSuccess {
        toast(context, "Отправлено: ${it.sent}")
        broadcastText.value = ""
        broadcastMedia.value = ""
        // Обновляем статистику рассылки.
        runCatching { parseJsonObject(api.moderatorAnnounceStats()) }
          .onSuccess { root ->
            root["stats"].asObj()?.let { st ->
              announceStats.value =
                "Сейчас активно · прочитали ${st.num("readCount")} / ${st.num("targetCount")} " +
                  "· ответов ${st.num("replyCount")}"
            }
          }
      }
      res.exceptionOrNull()?.let {
        toast(context, ApiErrors.message(it, "Ошибка сервера"))
      }
    }
  }
}
