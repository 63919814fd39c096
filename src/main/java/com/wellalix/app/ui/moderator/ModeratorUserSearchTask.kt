/*
 * Loads users for the moderator search into shared state. It sets the loading and error states
 * around a single request.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.UserDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal class ModeratorUserSearchTask(
    private val q: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: QchatApi,
    private val results: MutableState<List<UserDto>>,
) {
    suspend fun run() {
        // Non-empty queries wait 320 ms first. If the coroutine is cancelled during the wait,
        // delay throws and no request starts.
        delay(if (q.isEmpty()) 0L else 320L)
        setLoading(loading, true)
        setError(error, null)
        val result = runCatching {
            // Queries of two or more characters use search. Shorter ones list up to 200 users, and
            // a blank query such as " " is sent as null.
            if (q.length >= 2) {
                api.moderatorSearch(q)
            } else {
                api.moderatorListUsers(q.takeIf { it.isNotBlank() }, 200)
            }
        }
        result
            .onSuccess { setResults(results, it) }
            .onFailure { if (it is CancellationException) throw it; setError(error, it.message ?: "Ошибка поиска") }
        // Reached after success or after a failure that is not a cancellation.
        setLoading(loading, false)
    }
}
