package com.wellalix.app.ui.main

import com.wellalix.app.ui.chats.ChatsViewModel
import com.wellalix.app.update.ApkUpdateOfferViewModel
import kotlinx.coroutines.CoroutineScope

// Coroutine block that reloads the chat list and the update offer.
internal class ReloadChatsAndUpdateOffer(
    private val chatsVm: ChatsViewModel,
    private val apkOfferVm: ApkUpdateOfferViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs in order: refresh starts only after loadChats returns, and an exception there skips
        // it.
        chatsVm.loadChats()
        apkOfferVm.refresh()
    }
}
