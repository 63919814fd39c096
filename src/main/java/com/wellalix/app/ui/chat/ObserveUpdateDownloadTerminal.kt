/*
 * Suspends until the update manager's download state reaches an end value for one message's
 * download, and returns that value. While waiting, Downloading and Paused values are mirrored into
 * _updateDownload as progress and pause text. They also set the shared sawDownload flag. Ready
 * always ends the wait. Error and Idle end it only after that flag is set, so an idle or error
 * value present when observation begins does not finish it early.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.update.UpdateDownloadUiState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transform

internal class ObserveUpdateDownloadTerminal(
        private val viewModel: ChatViewModel,
        private val sawDownload: Ref.BooleanRef,
        private val messageId: Long
    ) {
    suspend operator fun invoke(): UpdateDownloadUiState =
        viewModel.updateManager.downloadState.transform { st ->
            when (st) {
                is UpdateDownloadUiState.Downloading -> {
                    sawDownload.element = true
                    viewModel._updateDownload.value =
                        ChatViewModel.UpdateDownloadState(
                            messageId,
                            st.progress,
                            "Загрузка… ${st.progress}%"
                        )
                }
                is UpdateDownloadUiState.Paused -> {
                    sawDownload.element = true
                    viewModel._updateDownload.value =
                        ChatViewModel.UpdateDownloadState(
                            messageId,
                            st.progress,
                            "Пауза · ${st.progress}%"
                        )
                }
                is UpdateDownloadUiState.Ready -> emit(st)
                is UpdateDownloadUiState.Error -> if (sawDownload.element) emit(st)
                is UpdateDownloadUiState.Idle -> if (sawDownload.element) emit(st)
                else -> Unit
            }
        }.first()
}
