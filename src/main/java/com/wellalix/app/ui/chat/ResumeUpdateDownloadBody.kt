/*
 * Resumes an interrupted APK update download and reattaches progress tracking to the chat message
 * that started it.
 */
package com.wellalix.app.ui.chat

import android.app.Activity
import android.content.Context
import com.wellalix.app.update.ApkUpdateService

internal suspend fun ChatViewModel.resumeUpdateDownloadBody(
    messageId: Long?,
    context: Context,
    apkUrl: String?,
) {
        val id = messageId ?: _updateDownload.value?.messageId
        val prev = _updateDownload.value?.progress ?: 0
        val lastPct = ApkUpdateService.peekProgress(context)
        // Progress never moves backwards; 40 stored and 35 peeked gives 40.
        val pct = maxOf(prev, lastPct)
        if (id != null) {
            _updateDownload.value = ChatViewModel.UpdateDownloadState(
                messageId = id,
                progress = pct,
                status = if (pct > 0) "Загрузка… $pct%" else "Продолжаем…"
            )
        }
        val ver = authRepo.getAppVersion().getOrNull()
        // An explicit apkUrl wins, then the server version's URL, otherwise an empty string.
        val url = apkUrl ?: ver?.apkUrl ?: ""
        updateManager.resumeDownload(
            context = context,
            apkUrl = url,
            versionName = ver?.versionName ?: "",
            apkSize = ver?.apkSize?.takeIf { it > 0 },
            apkSha256 = ver?.apkSha256?.takeIf { it.isNotBlank() },
        )
        if (id != null) {
            // Only runs when a message id is known; the context is passed as an Activity only when
            // it is one.
            observeUpdateDownload(id, context, context as? Activity, IgnoreUpdateProgress)
        }
}
