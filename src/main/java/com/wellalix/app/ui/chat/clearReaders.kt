/*
 * Returns a callback that resets all three readers states together, so no message stays selected
 * and no loading indicator stays on.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.UserDto

private fun clearReaders(
    readersForMessage: MutableState<Long?>,
    readersList: MutableState<List<UserDto>?>,
    readersLoading: MutableState<Boolean>,
): () -> Unit = {
    readersForMessage.value = null
    readersList.value = null
    readersLoading.value = false
}
