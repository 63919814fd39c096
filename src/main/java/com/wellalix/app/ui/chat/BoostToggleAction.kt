/*
 * Flips the boost flag optimistically by updating the UI state and saving it to preferences at
 * once. It then sends the new value to the server on the IO dispatcher. If the request throws,
 * both the state and the preference go back to the old value. Either way, the toast state gets the
 * requested value paired with whether the request succeeded.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.gif.GifRepository
import com.wellalix.app.data.model.QubiModeRequest

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Qubi Boost toggli: darhol saqlaydi, serverga yuboradi, xato bo‘lsa qaytaradi. */
internal class BoostToggleAction(
    private val prefs: SharedPreferences,
    private val modeScope: CoroutineScope,
    private val boostOn: MutableState<Boolean>,
    private val ctx: Context,
    private val boostToast: MutableState<Pair<Boolean, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        val newVal = !boostOn.value
        boostOn.value = newVal
        prefs.edit().putBoolean("boost", newVal).apply()
        modeScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // runCatching turns an exception from either the entry-point lookup or the API
                // call into a false result.
                runCatching {
                    val api = EntryPointAccessors.fromApplication(
                        ctx.applicationContext, GifRepository.ApiEntryPoint::class.java,
                    ).qchatApi()
                    // The flag is sent as the string "true" or "false", not as a boolean.
                    api.qubiMode(QubiModeRequest(boost = if (newVal) "true" else "false"))
                }.isSuccess
            }
            // For example, a failed attempt to turn boost on (newVal = true) writes false back to
            // both places.
            if (!ok) { boostOn.value = !newVal; prefs.edit().putBoolean("boost", !newVal).apply() }
            boostToast.value = newVal to ok
        }
    }
}
