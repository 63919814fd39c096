/*
 * Reports the result of a stars gift send. The message is always shown in a snackbar. On success
 * it also writes the shared burst state, which the chat screen can observe.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenStarsGiftSnackbar(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val starsGiftBurstKindState: MutableState<ChatBurstKind?>,
    private val starsGiftBurstModeState: MutableState<StarsGiftBurstMode>,
    private val starsGiftBurstAmountState: MutableIntState,
    private val starsGiftBurstTokenState: MutableLongState,
) : Lambda<Unit>(2), Function2<Boolean, String, Unit> {
    override fun invoke(success: Boolean, msg: String) {
        // Launched rather than awaited, because showSnackbar suspends until the snackbar is
        // dismissed; the state writes below run at once.
        scope.launch { snackbarHostState.showSnackbar(msg) }
        if (success) {
            starsGiftBurstKindState.value = ChatBurstKind.Money
            starsGiftBurstModeState.value = StarsGiftBurstMode.Send
            starsGiftBurstAmountState.intValue = 25
            // Each success writes a new negative timestamp, so the token changes on every call
            // unless two land in the same millisecond.
            starsGiftBurstTokenState.longValue = -System.currentTimeMillis()
        }
    }
}
