/*
 * Builds a callback that, if a dismissed room id is stored, fetches that room's durakState on the
 * given scope and then either shows it through durakTable or reports the error in a snackbar.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.ui.gallery.GalleryApiEntryPoint
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal fun DurakStateAction(scope: CoroutineScope, durakDismissedRoom: MutableState<String?>, context: Context, durakTable: MutableState<JsonObject?>, snackbarHostState: SnackbarHostState): () -> Unit = {
    val rid = durakDismissedRoom.value
    if (rid != null) {
        scope.launch {
            // runCatching turns any throw from the entry-point lookup or the API call into a
            // failed Result.
            val res = runCatching {
                EntryPointAccessors.fromApplication(context.applicationContext, GalleryApiEntryPoint::class.java)
                    .qchatApi()
                    .durakState(rid)
            }
            if (res.isSuccess) {
                // Both outcomes clear the stored room id, so each id gets one fetch attempt.
                durakDismissedRoom.value = null
                durakTable.value = res.getOrThrow()
            }
            res.exceptionOrNull()?.let { e ->
                durakDismissedRoom.value = null
                snackbarHostState.showSnackbar(ApiErrors.message(e))
            }
        }
    }
}
