/*
 * Saves a trimmed referral code under pending_ref in private preferences, then shows a snackbar
 * from a coroutine on scope, since showSnackbar suspends.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PendingRefHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(code: String) {
        // apply writes in the background, and a new code replaces any earlier one.
        context.getSharedPreferences("qchat_deeplink", Context.MODE_PRIVATE)
            .edit()
            .putString("pending_ref", code.trim())
            .apply()
        scope.launch {
            snackbarHostState.showSnackbar(
                message = "Ссылка для новых пользователей — отправьте её другу",
            )
        }
    }
}
