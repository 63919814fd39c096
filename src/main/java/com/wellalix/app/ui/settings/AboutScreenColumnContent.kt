/*
 * Renders the update section of the about screen and runs the user's update actions: checking for
 * a version, downloading, pausing, resuming, cancelling and installing. The class gets plain flags
 * (downloading, paused, ready, progress) as values for one composition, while remote, status,
 * error and checking are mutable states that the coroutines launched here write back. Those writes
 * trigger recomposition, so the text and buttons shown follow from the latest check result and
 * download flags. Every network or download step goes through model.updateManager, and results
 * land in the shared states rather than being returned.
 */
package com.wellalix.app.ui.settings

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.AppVersionDto
import com.wellalix.app.ui.theme.brandAccent
import com.wellalix.app.update.UpdateDownloadUiState
import com.wellalix.app.util.DisplayText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor values are fixed for one instance, so the caller is expected to build a new
 * instance with fresh download flags and progress on each recomposition. Only the MutableState
 * fields carry changes made by the button handlers back into the UI.
 */
internal class AboutScreenColumnContent(
    private val model: AboutViewModel,
    private val downloading: Boolean,
    private val paused: Boolean,
    private val ready: Boolean,
    private val progress: Int,
    private val remote: MutableState<AppVersionDto?>,
    private val status: MutableState<String>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val context: Context,
    private val activity: Activity,
    private val downloadState: State<UpdateDownloadUiState>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Обновления", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            // Reads the remote version once into a local, so every branch and click handler below
            // sees the same snapshot from this composition.
            val r = remote.value
            // A newer remote version takes priority over status text in the heading area. Status
            // is instead shown under the progress area further down.
            val newer = r != null && model.updateManager.isNewer(r)
            when {
                newer -> {
                    // The non-null assertion holds because newer can only be true when r is
                    // non-null, but the compiler cannot smart-cast through the separate boolean.
                    Text(
                        "Новая версия: ${r!!.versionName}",
                        color = brandAccent,
                        fontWeight = FontWeight.Medium
                    )
                    // The changelog is shown only when it has visible characters, so a blank
                    // changelog adds no empty gap.
                    if (r.changelog.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            DisplayText.multiline(r.changelog),
                            color = MaterialTheme.colorScheme.secondary,
                            fontSize = 13.sp
                        )
                    }
                }
                // Status text appears here only when no newer version is known and no download is
                // running or paused. While a download is running or paused, the progress label
                // replaces it.
                status.value.isNotBlank() && !downloading && !paused -> {
                    Text(
                        status.value,
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 13.sp
                    )
                }
            }
            // Errors are shown independently of the branch above, so a failure message can appear
            // together with a newer-version heading or a status line.
            if (error.value.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    error.value,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp
                )
            }
            // The bar stays visible in all three download phases. It converts a 0–100 percentage
            // to a fraction; for example, 42 becomes 0.42f.
            if (downloading || paused || ready) {
                Spacer(Modifier.height(12.dp))
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = brandAccent
                )
                // The ready check comes first, so the label reads 100% whatever progress holds.
                // Paused comes before the running case.
                val progressLabel = when {
                    ready -> "100% · готово к установке"
                    paused -> "$progress% · на паузе"
                    else -> "$progress% · можно свернуть"
                }
                Text(
                    progressLabel,
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp
                )
            } else if (status.value.isNotBlank() && newer) {
                Spacer(Modifier.height(6.dp))
                Text(
                    status.value,
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The check handler sets checking before the call and clears it after, which
                // disables this button until the check finishes. On success it stores the result,
                // which may be null, and clears status. On failure it falls back to the exception
                // class name when the message is null.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            checking.value = true
                            error.value = ""
                            status.value = "Проверяем обновление…"
                            model.updateManager.check()
                                .onSuccess {
                                    remote.value = it
                                    status.value = ""
                                }
                                .onFailure { err ->
                                    error.value = err.message ?: err.javaClass.simpleName
                                    status.value = "Не удалось проверить обновление"
                                }
                            checking.value = false
                        }
                    },
                    enabled = !checking.value && !downloading
                ) { Text("Проверить") }
                // The buttons follow the same priority as the label: downloading, then paused,
                // then ready, then idle.
                if (downloading) {
                    OutlinedButton(
                        onClick = { model.updateManager.pauseDownload(context) }
                    ) { Text("Пауза") }
                    TextButton(
                        onClick = { model.updateManager.cancelDownload(context) }
                    ) { Text("Отмена") }
                } else if (paused) {
                    // Resuming needs the remote version from this composition. If no check result
                    // is stored, the click does nothing.
                    Button(
                        onClick = {
                            if (r != null) model.updateManager.continueFrom(context, r)
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = brandAccent
                        )
                    ) { Text("Продолжить") }
                    // The secondary action for a paused download calls the same cancel path as the
                    // cancel button shown while downloading.
                    TextButton(
                        onClick = { model.updateManager.cancelDownload(context) }
                    ) { Text("Позже") }
                } else if (ready) {
                    // Installing exits quietly if the download state has no APK URI. Otherwise it
                    // builds a version identity, using an empty name and -1 when the state lacks
                    // them, and includes the SHA-256 from auditApk, or an empty string when that
                    // is null. A non-null string returned by install is shown as the error.
                    Button(
                        onClick = {
                            val uri = downloadState.value.apkUri ?: return@Button
                            model.updateManager.install(
                                activity,
                                uri,
                                com.wellalix.app.update.InAppUpdateManager.VersionIdentity(
                                    versionName = downloadState.value.versionName ?: "",
                                    versionCode = downloadState.value.versionCode ?: -1,
                                    apkSha256 = model.updateManager.auditApk(
                                        context,
                                        com.wellalix.app.update.InAppUpdateManager.DownloadedUpdate(
                                            uri = uri,
                                            identity = com.wellalix.app.update.InAppUpdateManager.VersionIdentity(
                                                versionName = downloadState.value.versionName ?: "",
                                                versionCode = downloadState.value.versionCode ?: -1
                                            )
                                        )
                                    ).sha256.orEmpty()
                                )
                            )?.let { error.value = it }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = brandAccent
                        )
                    ) { Text("Установить") }
                } else {
                    // canDownload is computed during composition, so a click acts on the remote
                    // value and newer-check from the last recomposition.
                    val canDownload = r != null && model.updateManager.isNewer(r)
                    Button(
                        onClick = {
                            if (canDownload && r != null) {
                                // The download path clears errors and shows the checking text,
                                // then runs download. Afterwards it clears status, waits 500 ms
                                // and checks again so that remote reflects what is still
                                // available. This path does not set checking, so the check button
                                // keeps its enabled state from the downloading flag alone.
                                scope.launch {
                                    error.value = ""
                                    status.value = "Проверяем обновление…"
                                    model.updateManager.download(context, r)
                                        .onFailure { err ->
                                            error.value = err.message ?: err.javaClass.simpleName
                                        }
                                    status.value = ""
                                    kotlinx.coroutines.delay(500)
                                    model.updateManager.check()
                                        .onSuccess { updated ->
                                            remote.value = updated
                                            // Status is cleared only when the recheck finds
                                            // nothing. A non-null result leaves status as it is.
                                            if (updated == null) status.value = ""
                                        }
                                        .onFailure { err ->
                                            error.value = err.message ?: err.javaClass.simpleName
                                            status.value = "Не удалось проверить обновление"
                                        }
                                }
                            } else {
                                // With nothing newer to download, this button behaves like a check
                                // and sets and clears checking around the call just as the check
                                // button does.
                                scope.launch {
                                    checking.value = true
                                    error.value = ""
                                    status.value = "Проверяем обновление…"
                                    model.updateManager.check()
                                        .onSuccess { updated ->
                                            remote.value = updated
                                            // Same result handling as the recheck after a
                                            // download. A null result clears status, and a failure
                                            // stores the message and the failed-check text.
                                            if (updated == null) status.value = ""
                                        }
                                        .onFailure { err ->
                                            error.value = err.message ?: err.javaClass.simpleName
                                            status.value = "Не удалось проверить обновление"
                                        }
                                    checking.value = false
                                }
                            }
                        },
                        enabled = !checking.value,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = brandAccent
                        )
                    ) { Text("Обновить") }
                }
            }
        }
    }
}
