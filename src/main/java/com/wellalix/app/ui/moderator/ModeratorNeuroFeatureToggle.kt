/*
 * Flips one moderator feature slot on the server and reports the outcome in a toast. On success
 * the parsed response replaces feat's value, and busy is cleared whatever the result.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi

import kotlinx.serialization.json.JsonObject

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun toggleNeuroFeature(
    id: String,
    on: Boolean,
    api: QchatApi,
    toast: (String) -> Unit,
    title: String,
    feat: MutableState<JsonObject?>,
    busy: MutableState<Boolean>,
) {
    // on is the slot's current state, so the body asks for its opposite: on=true sends
    // "enabled":false and the toast reads "выкл.".
    val body = """{"slot":"$id","enabled":${!on}}"""
            .toRequestBody("application/json".toMediaTypeOrNull())
    runCatching {
            val r = api.moderatorSetQubiFeatures(body)
            parseJsonObject(r)
        }
        .onSuccess {
            feat.value = it
            toast("$title ${if (on) "выкл." else "вкл."}")
        }
        .onFailure { toast(ApiErrors.message(it, "Ошибка")) }
    // Runs after both onSuccess and onFailure, so busy is cleared even when the request fails.
    busy.value = false
}
