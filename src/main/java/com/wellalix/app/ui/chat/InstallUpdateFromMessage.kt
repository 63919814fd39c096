/*
 * Starts, resumes or installs an app update requested from a chat message, and reports it through
 * onResult. Progress for that message id is published into the view model's _updateDownload state.
 * invoke first shows a starting percentage and resolves a download URL. It then branches once on
 * the update manager's current download state: install a finished file, attach to a running
 * download, resume a paused one, or start a fresh background download. Every branch except install
 * hands later progress to viewModel.observeUpdateDownload.
 */
package com.wellalix.app.ui.chat

import android.app.Activity
import android.content.Context
import com.wellalix.app.update.ApkUpdateService
import com.wellalix.app.update.UpdateDownloadUiState

internal class InstallUpdateFromMessage(
        private val cur: ChatViewModel.UpdateDownloadState?,
        private val context: Context,
        private val viewModel: ChatViewModel,
        private val messageId: Long,
        private val apkUrl: String?,
        private val onResult: (Boolean, String) -> Unit,
        private val activity: Activity?
    ) {
    suspend operator fun invoke() {
                        // Prior progress counts only if the existing state belongs to this
                        // message; for example, state for message 7 at 40% gives 0 when the
                        // request comes from message 9.
                        val fromState = (cur?.takeIf { it.messageId == messageId }?.progress ?: 0)
                        // Takes the larger of the view model's and the service's progress so the
                        // bar never shows less than is known; 30 and 55 display 55%. A zero result
                        // shows "Preparing…" instead of a percentage.
                        val pct = maxOf(fromState, ApkUpdateService.peekProgress(context))
                        viewModel._updateDownload.value = ChatViewModel.UpdateDownloadState(
                            messageId,
                            pct,
                            if (pct > 0) "Загрузка… $pct%" else "Подготовка…"
                        )

                        // A failed version request becomes null, so the URL from the message is
                        // used instead.
                        val appInfo = viewModel.authRepo.getAppVersion().getOrNull()
                        // Prefer a URL that looks like an APK, then fall back to whatever is available
                        val downloadUrl =
                            appInfo?.apkUrl?.takeIf(::looksLikeApk)
                                ?: apkUrl?.takeIf(::looksLikeApk)
                                ?: appInfo?.apkUrl
                                ?: apkUrl
                        // Clears the progress row before reporting that no update link is
                        // available, so the row does not stay stuck on the preparing text.
                        if (downloadUrl.isNullOrBlank()) {
                            viewModel._updateDownload.value = null
                            onResult(false, "Ссылка на обновление недоступна")
                            return
                        }

                        // Missing metadata becomes an empty version, a null size when it is absent
                        // or not positive, and a null hash when it is absent or blank.
                        val version = appInfo?.versionName ?: ""
                        val bytes = appInfo?.apkSize?.takeIf { it > 0 }
                        val sha = appInfo?.apkSha256?.takeIf { it.isNotBlank() }

                        // Reads the download state once as a snapshot; later changes are picked up
                        // by observeUpdateDownload, not by this branch.
                        when (val st = viewModel.updateManager.downloadState.value) {
                            is UpdateDownloadUiState.Ready -> {
                                viewModel._updateDownload.value =
                                    ChatViewModel.UpdateDownloadState(
                                        messageId,
                                        100,
                                        "Установка…"
                                    )
                                // The file is already downloaded, so only installation is
                                // attempted, from the stored apkPath.
                                val result = viewModel.updateManager.installFromPath(
                                    context,
                                    st.apkPath,
                                    activity
                                )
                                // The progress row is cleared whether or not installation
                                // succeeded. Failure falls back to a generic "allow installation
                                // and tap update again" text when no error is given.
                                viewModel._updateDownload.value = null
                                onResult(
                                    result.ok,
                                    when {
                                        result.ok ->
                                            "Подтвердите установку. Если Play Protect — «Установить без проверки»"

                                        else ->
                                            result.error ?: "Разрешите установку и нажмите «Обновить» снова"
                                    }
                                )
                            }
                            is UpdateDownloadUiState.Downloading -> {
                                // Reports success right away and attaches an observer to the
                                // running download without starting another.
                                onResult(true, "Уже скачивается… ${st.progress}%")
                                viewModel.observeUpdateDownload(
                                    messageId,
                                    context,
                                    activity,
                                    onResult
                                )
                            }
                            is UpdateDownloadUiState.Paused -> {
                                // Resumes with the freshly resolved URL and metadata rather than
                                // any values kept from the paused attempt.
                                viewModel.updateManager.resumeDownload(
                                    context,
                                    downloadUrl,
                                    version,
                                    bytes,
                                    sha
                                )
                                onResult(true, "Продолжаем с ${st.progress}%")
                                viewModel.observeUpdateDownload(
                                    messageId,
                                    context,
                                    activity,
                                    onResult
                                )
                            }
                            else -> {
                                // Any other state, including idle and error, leads to a new
                                // download. A leftover service error is cleared before it starts.
                                ApkUpdateService.clearStaleError()
                                viewModel.updateManager.startBackgroundDownload(
                                    context,
                                    downloadUrl,
                                    version,
                                    bytes,
                                    sha
                                )
                                onResult(
                                    true,
                                    "Скачивание… можно свернуть или поставить на паузу"
                                )
                                viewModel.observeUpdateDownload(
                                    messageId,
                                    context,
                                    activity,
                                    onResult
                                )
                            }
                        }
                    }
    /**
     * Case-insensitive check: the URL must contain at least one release or download marker and
     * must not end in a common image extension or contain "banner". "…/releases/banner.png" fails,
     * while "…/App.APK" passes.
     */
    private fun looksLikeApk(url: String): Boolean {
                        val u = url.lowercase()
                        return (u.endsWith(".apk") ||
                            u.contains("releases") ||
                            u.contains("qchat") ||
                            u.contains("/api/app/download")) &&
                            !u.endsWith(".png") &&
                            !u.endsWith(".jpg") &&
                            !u.endsWith(".jpeg") &&
                            !u.endsWith(".webp") &&
                            !u.contains("banner")
                    }
}
