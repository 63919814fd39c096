/*
 * Turns a gift load into a no-argument callback: each call launches one coroutine in the held
 * scope that runs launchGiftLoad with every captured value.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.UserGiftDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the gift load for the gallery in the given scope.
internal class GiftsLoadAction(
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val dto: UserGiftDto,
    private val loadingState: MutableState<Boolean>,
    private val isMine: Boolean,
    private val userId: Long,
    private val giftsState: MutableState<List<UserGiftDto>>,
) : () -> Unit {
    override fun invoke() {
        // Each call starts a separate coroutine, so repeated calls can run overlapping loads
        // against the same two state holders.
        scope.launch {
            launchGiftLoad(api, dto, scope, loadingState, isMine, userId, giftsState)
        }
    }
}
