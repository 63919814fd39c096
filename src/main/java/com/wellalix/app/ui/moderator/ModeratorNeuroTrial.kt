/*
 * Starts a trial of the given number of days through the moderator API, with broadcast set to
 * true. It then updates feat from the response, toasts the day count and messagesSent, and clears
 * busy after either outcome.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi

import kotlinx.serialization.json.JsonObject

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun startNeuroTrial(
    days: Int,
    api: QchatApi,
    toast: (String) -> Unit,
    feat: MutableState<JsonObject?>,
    busy: MutableState<Boolean>,
) {
    // For days = 7 the body is {"days":7,"broadcast":true}.
    val body = """{"days":$days,"broadcast":true}""".toRequestBody("application/json".toMediaTypeOrNull())
    runCatching {
            val r = api.moderatorQubiTrial(body)
            parseJsonObject(r)
        }
        .onSuccess {
            // feat changes only when obj returns a "features" object, otherwise it keeps its
            // previous value.
            obj(it, "features")?.let { features -> feat.value = features }
            toast("Пробный $days дн. · сообщений ${num(it, "messagesSent")}")
        }
        .onFailure { toast(ApiErrors.message(it, "Ошибка")) }
    busy.value = false
}
