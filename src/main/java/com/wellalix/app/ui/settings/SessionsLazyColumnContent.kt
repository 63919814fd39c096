/*
 * Fills a lazy list from Compose state objects, reading their values on each invocation so the
 * rows follow current state. Rows mostly set shared mutable state instead of acting directly. The
 * terminate-all button raises a confirmation flag, and each session row stores itself as the
 * pending revoke; the separate action classes later clear both. Only unblocking calls the view
 * model straight away.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.model.SessionDto
import com.wellalix.app.data.model.UserDto

// Content of the sessions screen list: error, overview, active sessions and blocked users.
internal class SessionsLazyColumnContent(
    private val others: List<SessionDto>,
    private val errorState: State<String?>,
    private val busyState: State<Boolean>,
    private val confirmTerminateAllState: MutableState<Boolean>,
    private val sessionsState: State<List<SessionDto>>,
    private val pendingRevokeState: MutableState<SessionDto?>,
    private val blockedState: State<List<UserDto>>,
    private val vm: SessionsViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumnScope: LazyListScope) {
        val localErr = errorState.value
        // A null or blank error shows no banner; the banner reads the state again and falls back
        // to empty text.
        if (!localErr.isNullOrBlank()) {
            lazyColumnScope.item {
                SessionsErrorBanner(
                    message = errorState.value.orEmpty(),
                )
            }
        }
        lazyColumnScope.item { SessionsOverviewCard() }
        // The terminate-all button depends on the fixed others list passed in, not on
        // sessionsState, and is disabled while busy.
        if (others.isNotEmpty()) {
            lazyColumnScope.item {
                TerminateAllButton(
                    enabled = !busyState.value,
                    onRequest = { confirmTerminateAllState.value = true },
                )
            }
        }
        if (sessionsState.value.isEmpty()) {
            lazyColumnScope.item { EmptySessionsHint() }
        } else {
            // Session ids are the item keys, so they must be unique within the list or the lazy
            // list rejects them.
            lazyColumnScope.items(
                items = sessionsState.value,
                key = { s -> s.id },
            ) { row ->
                SessionRow(
                    session = row,
                    onRevoke = { pendingRevokeState.value = row },
                    revokeEnabled = !busyState.value,
                )
            }
        }
        lazyColumnScope.item { BlockedSenderPrivacyCard() }
        if (blockedState.value.isEmpty()) {
            lazyColumnScope.item { EmptyBlockedHint() }
        } else {
            lazyColumnScope.items(
                items = blockedState.value,
                key = { d -> d.id },
            ) { blockedUser ->
                BlockedUserRow(
                    userId = blockedUser.id,
                    onUnblock = { vm.unblock(blockedUser.id) },
                )
            }
        }
    }
}
