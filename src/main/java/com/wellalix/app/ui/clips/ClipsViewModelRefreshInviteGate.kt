/*
 * Fetches the invite status from the API, normalizes the counts and link, and writes them to
 * InviteStatusCache and the screen state. When unlocked, it stops invite polling and loads the
 * catalog if it is missing; when locked, it keeps polling. The silent flag skips the loading
 * spinner and leaves failures unreported.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.entertainment.InviteStatusCache
import kotlinx.coroutines.flow.update

/** Запрашивает у сервера статус приглашений и ссылку (см. [getInviteStatus]). */
internal suspend fun ClipsViewModel.refreshInviteGate(silent: Boolean) {
    // A non-silent call clears any previous error before the request.
    if (!silent) _state.update {
        it.copy(inviteGateLoading = true, inviteGateError = null)
    }
    runCatching { api.getInviteStatus() }
        .onSuccess { dto ->
            val wasLocked = !_state.value.entertainmentUnlocked
            val unlocked = dto.entertainmentUnlocked
            // Required is at least 1 and invited is never negative.
            val required = dto.requiredInvites.coerceAtLeast(1)
            // При разлоченном состоянии принудительно ставим invited ≥ required.
            val invitedRaw = dto.invitedCount.coerceAtLeast(0)
            // For example, unlocked with invitedRaw 0 and required 3 gives invited 3.
            val invited = if (unlocked) invitedRaw.coerceAtLeast(required) else invitedRaw
            // A blank link from the server is replaced by one built from the invite code.
            val link = dto.inviteLink.ifBlank { "https://invite.app.example/i/${dto.inviteCode}" }
            InviteStatusCache.update(unlocked, invited, required, link)
            _state.update {
                it.copy(
                    // Пока развлечения закрыты, каталог не грузится
                    loadingCatalog = if (unlocked) it.loadingCatalog else false,
                    inviteGateLoading = false,
                    inviteGateError = null,
                    entertainmentUnlocked = unlocked,
                    inviteLink = link,
                    inviteCode = dto.inviteCode,
                    inviteInvitedCount = invited,
                    inviteRequired = required,
                    // Оповещение при переходе заблокировано → открыто
                    toast = if (wasLocked && unlocked) {
                        "Развлечения открыты — друг зарегистрировался!"
                    } else it.toast,
                )
            }
            if (unlocked) {
                // Открыто — останавливаем polling и подгружаем каталог, если его ещё нет
                invitePollJob?.cancel(); invitePollJob = null
                // Loads the catalog only when none is held yet, so repeated unlocked refreshes do
                // not reload it.
                if (_state.value.catalog == null) loadCatalog()
            } else {
                // Пока не открыто — продолжаем поллить статус
                ensureInvitePolling()
            }
        }
        .onFailure { e ->
            if (!silent) _state.update {
                it.copy(
                    inviteGateLoading = false,
                    inviteGateError = e.message ?: "Не удалось проверить приглашения",
                )
            }
        }
}
