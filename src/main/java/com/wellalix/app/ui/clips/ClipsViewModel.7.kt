package com.wellalix.app.ui.clips

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.MainActivity
import com.wellalix.app.R
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ClipToStatusRequest
import com.wellalix.app.data.model.VideoEditRecipeDto
import com.wellalix.app.notify.NotificationHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ClipsViewModel(
    private val api: QchatApi,
    private val appContext: Context,
) : ViewModel() {

    private var progressJob: Job? = null
    private val _state = MutableStateFlow(ClipsUiState())

    private fun notifyStatusPublished() {
        runCatching {
            NotificationHelper.ensureChannels(appContext)
            // If notifications are disabled, this returns from notifyStatusPublished without
            // building anything.
            if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) return
            val open = Intent(appContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val pi = PendingIntent.getActivity(
                appContext,
                9101,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val n = NotificationCompat.Builder(appContext, "qchat_msg_off_v3")
                .setSmallIcon(R.drawable.ic_stat_qchat)
                .setContentTitle("Qchat")
                .setContentText("Опубликовано в статус")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSilent(true)
                .setTimeoutAfter(6_000L)
                .build()
            // The fixed id 9101 makes each new publish replace the previous notification instead
            // of stacking.
            NotificationManagerCompat.from(appContext).notify(9101, n)
        }
    }

    fun refreshFeed() {
        if (_state.value.section == "youtube") {
            loadYoutubeHub(append = false, force = true)
        } else {
            loadFeed(refresh = true)
        }
    }

    fun publishToStatus(caption: String, edit: VideoEditRecipeDto?) {
        val clip = _state.value.toStatusClip ?: return
        if (_state.value.toStatusPublishing) return
        // A blank videoId is rejected here, before any request is sent.
        if (clip.videoId.isBlank()) {
            _state.update {
                it.copy(
                    error = "Этот клип нельзя выложить в статус",
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    toStatusPublishing = true,
                    toStatusPercent = 0,
                    toStatusMessage = "Скачиваем клип…",
                    error = null,
                )
            }
            // Stop any earlier ticker so only one loop raises toStatusPercent.
            progressJob?.cancel()
            progressJob = viewModelScope.launch {
                // Approximate progress while the server downloads and publishes the clip.
                while (isActive && _state.value.toStatusPercent < 95) {
                    delay(800L)
                    // Each 800 ms tick adds 3 and caps at 95. From 0 it reaches 95 after 32 ticks,
                    // about 25.6 s, then stops, so 100 is never shown by this loop.
                    _state.update { it.copy(toStatusPercent = (it.toStatusPercent + 3).coerceAtMost(95)) }
                }
            }
            runCatching {
                api.clipToStatus(
                    ClipToStatusRequest(
                        videoId = clip.videoId,
                        service = clip.service.ifBlank { "youtube" },
                        statusCaption = caption.trim().take(500),
                        clipTitle = clip.title.take(120),
                        videoEdit = edit,
                    ),
                )
            }.onSuccess {
                // Cancel the ticker before resetting the percent to -1. A still-running loop would
                // see -1 < 95 and raise it again.
                progressJob?.cancel()
                clearLocalPreviewFile()
                _state.update {
                    it.copy(
                        toStatusClip = null,
                        toStatusPreparing = false,
                        toStatusPreparePercent = -1,
                        toStatusEdit = null,
                        toStatusCaption = null,
                        toStatusPublishing = false,
                        toStatusPercent = -1,
                        toStatusMessage = "",
                        error = null,
                        statusMessage = "Видео опубликовано в статус",
                    )
                }
                // Notification failures are swallowed inside notifyStatusPublished, so they never
                // turn a successful publish into an error.
                notifyStatusPublished()
            }.onFailure { e ->
                progressJob?.cancel()
                val raw = ApiErrors.message(e, "Не удалось опубликовать")
                val msg = when {
                    // The live check runs before the timeout check, so a message that matches both
                    // is shown as the live-stream hint.
                    raw.contains("эфир", ignoreCase = true) ||
                        raw.contains("live", ignoreCase = true) ->
                        "Это прямой эфир — выберите обычный клип (не live)"
                    raw.contains("время", ignoreCase = true) ||
                        raw.contains("timeout", ignoreCase = true) ->
                        "Скачивание заняло слишком много времени. Нажмите ещё раз"
                    else -> raw.take(200)
                }
                _state.update {
                    it.copy(
                        toStatusPublishing = false,
                        toStatusPercent = -1,
                        toStatusMessage = "",
                        error = msg,
                    )
                }
            }
        }
    }

}
