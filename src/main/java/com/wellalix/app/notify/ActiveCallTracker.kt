/*
 * Volatile process-wide flags for live one-to-one and group calls; either one means a call is
 * live.
 */
package com.wellalix.app.notify

/**
 * 记录一对一通话或群组通话当前是否进行中。
 */
object ActiveCallTracker {
    @Volatile
    var isOneToOneLive: Boolean = false

    @Volatile
    var isGroupLive: Boolean = false

    fun isLiveCall(): Boolean = isOneToOneLive || isGroupLive
}
