/*
 * Loads one message's readers into Compose state. It sets the loading flag before the suspend call
 * and clears it once the list arrives.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReadersLoadAction(
    private val msg: MessageDto,
    private val scope: CoroutineScope,
    private val readersForMessageState: MutableState<Long>,
    private val readersListState: MutableState<List<UserDto>?>,
    private val readersLoadingState: MutableState<Boolean>,
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        readersForMessageState.value = msg.id
        readersListState.value = null
        readersLoadingState.value = true
        scope.launch {
            val loaded = viewModel.loadReaders(msg.id)
            // If a later call has switched to another message, this result is dropped. A slower
            // earlier load then can't overwrite the newer list or clear its loading flag.
            if (readersForMessageState.value == msg.id) {
                readersListState.value = loaded
                readersLoadingState.value = false
            }
        }
    }
}
