/*
 * Handles a chosen mode by recording its id in Compose state and in the "mode" preference, setting
 * the photo size and mode panels, then sending the mode to the server through modeScope on the IO
 * dispatcher. Once that call ends, it stores the option paired with a success flag in the mode
 * toast state, which the clear actions later reset to null.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.gif.GifRepository
import com.wellalix.app.data.model.QubiModeRequest
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ModeOptionSelected(
    private val prefs: android.content.SharedPreferences,
    private val modeScope: kotlinx.coroutines.CoroutineScope,
    private val modeIdState: androidx.compose.runtime.MutableState<String>,
    private val photoSizeOpenState: androidx.compose.runtime.MutableState<Boolean>,
    private val modeOpenState: androidx.compose.runtime.MutableState<Boolean>,
    private val ctx: android.content.Context,
    private val modeToastState: androidx.compose.runtime.MutableState<Pair<QubiModeOption, Boolean>?>,
) : (QubiModeOption) -> Unit {
    override fun invoke(opt: QubiModeOption) {
        modeIdState.value = opt.id
        prefs.edit().putString("mode", opt.id).apply()
        // Only "creative" opens both panels. Picking creative sets both to true, and any other id
        // closes them.
        if (opt.id == "creative") {
            photoSizeOpenState.value = true
            modeOpenState.value = true
        } else {
            photoSizeOpenState.value = false
            modeOpenState.value = false
        }
        modeScope.launch {
            // Sends the chosen mode to the server and shows a toast telling whether it succeeded.
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    val api = EntryPointAccessors.fromApplication(
                        ctx.applicationContext,
                        GifRepository.ApiEntryPoint::class.java,
                    ).qchatApi()
                    api.qubiMode(QubiModeRequest(mode = opt.id))
                }.isSuccess
            }
            // Any exception, including a failed API lookup, yields ok = false and does not cancel
            // the scope.
            modeToastState.value = opt to ok
        }
    }
}
