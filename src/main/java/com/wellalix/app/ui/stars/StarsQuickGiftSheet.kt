/*
 * Wraps StarsGiftSheet for a quick gift. It shows the cached star balance, refreshes it once from
 * the API and writes the result to StarsBalanceStore. When a positive peer id is given, it
 * prefills the recipient and locks that choice, then reports each spend with the remaining
 * balance.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.wellalix.app.data.api.QchatApi

@Composable
fun StarsQuickGiftSheet(
    api: QchatApi,
    peerId: Long? = null,
    peerName: String? = null,
    peerUsername: String? = null,
    peerAvatarUrl: String? = null,
    peerAvatarFrame: String? = null,
    onDismiss: () -> Unit,
    // `spent` — потраченная сумма, `newBalance` — остаток после неё (не ниже 0).
    onDone: (spent: Int, newBalance: Int) -> Unit = { _, _ -> },
) {
    // Начинаем с сохранённого баланса и один раз запрашиваем свежий при открытии.
    var balance by remember { mutableStateOf(StarsBalanceStore.me.value?.balance ?: 0) }
    LaunchedEffect(Unit) {
        // If the request fails, the error is swallowed and the sheet keeps the cached balance, or
        // 0 when nothing is cached.
        runCatching { api.getStarsMe() }.onSuccess {
            StarsBalanceStore.apply(it)
            balance = it.balance
        }
    }
    val tag = peerUsername?.trim().orEmpty().removePrefix("@")
    // A null or non-positive id gives no peer, so the recipient stays selectable. For a blank
    // name, username " @bob " yields "@bob"; with no username either, id 42 yields "id 42".
    val peer = peerId?.takeIf { it > 0 }?.let { pid ->
        StarsGiftPeer(
            id = pid,
            name = peerName?.trim().orEmpty().ifBlank { if (tag.isNotBlank()) "@$tag" else "id $pid" },
            username = tag,
            avatarUrl = peerAvatarUrl,
            avatarFrame = peerAvatarFrame,
        )
    }
    StarsGiftSheet(
        api = api,
        balance = balance,
        prefillPeer = peer,
        lockPeer = peer != null,
        onDismiss = onDismiss,
        // Остаток считается от текущего баланса минус потраченное, не ниже 0.
        onDone = { spent ->
            onDone(spent, (balance - spent).coerceAtLeast(0))
        },
    )
}
