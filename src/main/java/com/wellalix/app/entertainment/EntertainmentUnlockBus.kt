/*
 * Relays invitee names as unlock signals to whoever collects events, with no replay for later
 * collectors.
 */
package com.wellalix.app.entertainment

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** 娱乐功能解锁信号 */
object EntertainmentUnlockBus {
    /**
     * tryEmit never suspends, so a name is lost when nobody collects or eight unread names are
     * buffered.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /** inviteeName：被邀请方昵称 */
    fun signal(inviteeName: String = "") { _events.tryEmit(inviteeName) }
}
