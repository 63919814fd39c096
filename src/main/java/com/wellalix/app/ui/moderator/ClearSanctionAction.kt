/*
 * Returns a callback that takes a user id and runs clearSanctionAndReload for it as a new
 * coroutine in the given scope, so callers need not suspend.
 */
package com.wellalix.app.ui.moderator

import android.content.Context

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Each call starts its own coroutine.
 */
internal fun clearSanctionAction(
    scope: CoroutineScope,
    api: QchatApi,
    ctx: Context,
    sanctionsMs: MutableState<List<JsonObject>>,
): (Long) -> Unit = { userId ->
    scope.launch { clearSanctionAndReload(api, userId, ctx, sanctionsMs) }
}
