/*
 * Manual update checking and downloading for the about screen. checkUpdate and startDownload do
 * the work and write their results into MutableState holders that AboutScreen creates with
 * remember and reads back on the next composition. The server's version goes into remote, and the
 * status and error texts into status and error. The background download itself is tracked by the
 * update manager's downloadState flow, which alone decides which action buttons appear: pause and
 * cancel, resume and later, install, or update.
 */
package com.wellalix.app.ui.settings

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.model.AppVersionDto
import com.wellalix.app.update.UpdateDownloadUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Asks the server for the latest release (GET app/version) and shows whether it is newer. */
internal fun checkUpdate(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    viewModel: AboutViewModel,
    remote: MutableState<AppVersionDto?>,
) {
    // Runs on the composition-bound scope, so leaving the screen cancels a check still in flight.
    scope.launch {
        // While checking is true the "Check" button is disabled, which keeps a second request from
        // starting alongside this one.
        checking.value = true
        error.value = null
        status.value = "Проверяем обновление…"
        viewModel.authRepository.getAppVersion()
            .onSuccess {
                remote.value = it
                // For a newer release the status is cleared, because the screen then shows the new
                // version name and the "Update" button instead.
                status.value = if (viewModel.updateManager.isNewer(it)) null else "Установлена последняя версия"
            }
            .onFailure {
                // Falls back to the exception's class name when it has no message, so a bare
                // exception still shows a non-empty error.
                error.value = it.message ?: it.javaClass.simpleName
                status.value = "Не удалось проверить обновление"
            }
        // Runs after either branch, so the button is re-enabled whether the request succeeded or
        // failed.
        checking.value = false
    }
}

/** Starts the background download of [ver]; a release without an APK link only reports it. */
internal fun startDownload(
    viewModel: AboutViewModel,
    context: Context,
    error: MutableState<String?>,
    status: MutableState<String?>,
    ver: AppVersionDto,
) {
    val url = ver.apkUrl
    // Only the error is set here; the status text from the earlier check stays on screen.
    if (url.isNullOrBlank()) {
        error.value = "Файл обновления недоступен"
        return
    }
    // Clears the earlier texts so they do not sit beside the download progress.
    error.value = null
    status.value = null
    // A size of zero or less is passed as null, and so is a blank checksum. For example, apkSize 0
    // becomes null.
    viewModel.updateManager.startBackgroundDownload(
        context, url, ver.versionName, ver.apkSize?.takeIf { it > 0 }, ver.apkSha256?.takeIf { it.isNotBlank() },
    )
}

/** App info, the manual update check with its download (pause, resume, cancel, install) and the legal links. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onPrivacy: () -> Unit,
    onTerms: () -> Unit,
    viewModel: AboutViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val remote = remember { mutableStateOf<AppVersionDto?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val checking = remember { mutableStateOf(false) }
    val downloadState = viewModel.updateManager.downloadState.collectAsState()
    val rem = remote.value
    // Recomputed on every composition from the latest remote value, so it changes as soon as a
    // check stores a result.
    val newer = rem != null && viewModel.updateManager.isNewer(rem)
    Scaffold(topBar = { TopAppBar(title = { Text("О приложении") }, navigationIcon = iconButtonContent(onBack)) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            Text("Qchat", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text("Версия 1.0.934", color = MaterialTheme.colorScheme.secondary)
            Text("Обновления", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp))
            // newer is only true when rem is non-null, so the !! here cannot throw.
            if (newer) Text("Новая версия: ${rem!!.versionName}")
            status.value?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val st = downloadState.value
            // Downloading and Paused carry their own progress, and Ready is drawn as a fixed 100.
            // Any other state yields null, which hides the bar.
            val progress = when (st) {
                is UpdateDownloadUiState.Downloading -> st.progress
                is UpdateDownloadUiState.Paused -> st.progress
                is UpdateDownloadUiState.Ready -> 100
                else -> null
            }
            if (progress != null) {
                LinearProgressIndicator(progress = ProgressFraction(progress), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = CheckUpdateAction(scope, checking, error, status, viewModel, remote),
                    enabled = !checking.value && st !is UpdateDownloadUiState.Downloading,
                ) { Text("Проверить") }
                when (st) {
                    is UpdateDownloadUiState.Downloading -> {
                        OutlinedButton(onClick = PauseDownloadAction(viewModel, context)) { Text("Пауза") }
                        TextButton(onClick = CancelDownloadAction(viewModel, context)) { Text("Отмена") }
                    }
                    is UpdateDownloadUiState.Paused -> {
                        // rem is whatever the last check in this composition stored, and it may be
                        // null if no check ran.
                        Button(onClick = ResumeDownloadAction(rem, viewModel, context)) { Text("Продолжить") }
                        TextButton(onClick = CancelPausedDownloadAction(viewModel, context)) { Text("Позже") }
                    }
                    is UpdateDownloadUiState.Ready -> Button(
                        onClick = InstallAction(viewModel, context, context as? Activity, downloadState, error),
                    ) { Text("Установить") }
                    else -> if (newer) {
                        Button(onClick = UpdateClickAction(newer, rem, viewModel, context, error, status, scope, checking, remote)) {
                            Text("Обновить")
                        }
                    }
                }
            }
            TextButton(onClick = onPrivacy, modifier = Modifier.padding(top = 16.dp)) { Text("Политика конфиденциальности") }
            TextButton(onClick = onTerms) { Text("Условия использования") }
        }
    }
}
