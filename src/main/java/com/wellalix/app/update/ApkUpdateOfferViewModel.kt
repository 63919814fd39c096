/*
 * Exposes the current APK update offer and download progress to the UI, and turns user actions
 * into calls on the update manager. Offers come from the store, which the auth repository fills on
 * each refresh. Refreshes run once at creation and again whenever the store emits a refresh
 * request. Installation is attempted only once the download state reports a ready file.
 */
package com.wellalix.app.update

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.model.AppVersionDto
import com.wellalix.app.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@HiltViewModel
class ApkUpdateOfferViewModel @Inject constructor(
    private val authRepo: AuthRepository,
    private val store: ApkUpdateOfferStore,
    private val updateManager: AppUpdateManager,
) : ViewModel() {

    val offer: StateFlow<AppVersionDto?> = store.offer
    val downloadState: StateFlow<UpdateDownloadUiState> = updateManager.downloadState

    init {
        viewModelScope.launch {
            // refresh only launches a coroutine and returns, so each request starts its own fetch.
            store.refreshRequests.collectLatest { refresh() }
        }
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            authRepo.fetchAndOfferApkUpdate(store)
            store.clearIfInstalled()
        }
    }

    fun dismiss() {
        store.dismissCurrent()
    }

    fun startDownload(context: Context) {
        // Nothing happens without an offer or with a blank URL; a size of zero or less and a blank
        // hash are passed on as null.
        val current = offer.value ?: return
        val url = current.apkUrl?.takeIf { it.isNotBlank() } ?: return
        updateManager.startBackgroundDownload(
            context,
            url,
            current.versionName,
            current.apkSize?.takeIf { it > 0L },
            current.apkSha256?.takeIf { it.isNotBlank() },
        )
    }

    fun resumeDownload(context: Context) {
        val current = offer.value
        updateManager.resumeDownload(
            context,
            apkUrl = current?.apkUrl.orEmpty(),
            versionName = current?.versionName.orEmpty(),
            apkSize = current?.apkSize?.takeIf { it > 0L },
            apkSha256 = current?.apkSha256?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Any state other than Ready returns a failed result without touching the file.
     */
    fun installReady(context: Context, activity: Activity?) =
        (downloadState.value as? UpdateDownloadUiState.Ready)?.let { state ->
            updateManager.installFromPath(context, state.apkPath, activity)
        } ?: InstallResult(false, "Файл ещё не готов")
}
