package com.wellalix.app.call

import kotlinx.coroutines.flow.FlowCollector

/** [CallManager]'nin kendi kullanici id'sini toplayan blok. */
internal class MyUserIdCollector(private val manager: CallManager) : FlowCollector<Long?> {
    /**
     * Each emission overwrites the stored id, so a null resets it back to 0.
     */
    override suspend fun emit(users: Long?) {
        // Kendi id'mizi sakla; id yoksa 0.
        manager.myUserId = users ?: 0L
    }
}
