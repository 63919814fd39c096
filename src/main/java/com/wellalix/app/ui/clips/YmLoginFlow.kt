/*
 * Runs a device-code sign-in for a music account through QchatApi and keeps Compose state in step
 * with it. If a code is already pending, it copies that code, reopens the verification page and
 * returns. Otherwise it requests a new code, shows it the same way and polls until the account is
 * linked or the server reports an error. On success it saves the linked flag and name to shared
 * preferences, sets the source and loads tracks through refreshYmTracks.
 */
package com.wellalix.app.ui.clips

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.YmDeviceAuthDto
import com.wellalix.app.data.model.YmPollRequest
import com.wellalix.app.data.model.YmShelfDto

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Must be called from a coroutine. ymAuth marks a sign-in in progress, so a second call while
 * polling only shows the pending code again and does not start a new request.
 */
internal suspend fun ymLoginFlow(
    api: QchatApi,
    context: Context,
    ymAuth: MutableState<YmDeviceAuthDto?>,
    ymLinked: MutableState<Boolean>,
    ymName: MutableState<String?>,
    ymSource: MutableState<String>,
    onToast: (String) -> Unit,
    loading: MutableState<Boolean>,
    query: MutableState<String>,
    ymSearchHint: MutableState<String>,
    ymTracks: MutableState<List<MusicTrackDto>>,
    ymTab: MutableState<String>,
    likes: MutableState<List<String>>,
    ymShelves: MutableState<List<YmShelfDto>>,
    error: MutableState<String?>,
) {
        try {
                val pending = ymAuth.value
                // A device code is already pending: show it again instead of requesting a new one.
                if (pending != null) {
                    val userCode = pending.userCode
                    if (userCode.isNotBlank()) {
                        // runCatching absorbs clipboard failures, so the page still opens and the
                        // toast still shows.
                        runCatching {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("ym_code", userCode))
                        }
                    }
                    // If verificationUrl is blank, a fixed fallback page is opened instead.
                    val openUrl = pending.verificationUrl.takeIf { it.isNotBlank() }
                        ?: "https://ya.ru/device"
                    // If the page cannot be launched, for example because no app handles the
                    // intent, the failure is ignored.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)))
                    }
                    onToast(
                        if (userCode.isNotBlank())
                            "Вставьте код $userCode на сайте Яндекса"
                        else "Откройте сайт"
                    )
                    return
                }
                val dto = api.ymStartDevice()
                ymAuth.value = dto
                runCatching {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("ym_code", dto.userCode))
                }
                val openUrl = dto.verificationUrl.takeIf { it.isNotBlank() }
                    ?: "https://ya.ru/device"
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)))
                }
                onToast("Код ${dto.userCode} скопирован. Вставьте на сайте Яндекса.")
                // Poll until the code is confirmed or the server reports an error.
                while (true) {
                    // The wait is at least three seconds: an intervalSec of 0 gives 3000 ms, and 5
                    // gives 5000 ms.
                    delay(dto.intervalSec.coerceAtLeast(3) * 1000L)
                    val st = api.ymPollDevice(YmPollRequest(dto.deviceCode))
                    // The linked status is checked before the error, so a response that carries
                    // both counts as a success.
                    if (st.linked) {
                        ymLinked.value = true
                        ymName.value = st.displayName
                        ymAuth.value = null
                        context.getSharedPreferences("qchat_music_lib_v1", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("ym_linked", true)
                            .putString("ym_name", st.displayName)
                            .apply()
                        persistYmSource(context, ymSource, "yandex")
                        // loading stays true while tracks are refreshed and is cleared after the
                        // loop exits.
                        loading.value = true
                        refreshYmTracks(
                            context = context,
                            ymLinked = ymLinked,
                            query = query,
                            api = api,
                            ymSearchHint = ymSearchHint,
                            ymTracks = ymTracks,
                            ymTab = ymTab,
                            likes = likes,
                            ymShelves = ymShelves,
                            error = error,
                        )
                        break
                    }
                    if (!st.error.isNullOrBlank()) {
                        ymAuth.value = null
                        // The isNullOrBlank check above guarantees that error is non-null here.
                        onToast(st.error!!)
                        return
                    }
                }
                // Reached only through the break after a successful link.
                loading.value = false
                onToast("Яндекс.Музыка подключена")
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation, including cancellation during delay, from being
                // caught by the Throwable branch below.
                throw e
            } catch (e: Throwable) {
                // Clearing the pending code lets the next call request a fresh one.
                ymAuth.value = null
                onToast(e.message ?: "Ошибка входа")
            }
}
