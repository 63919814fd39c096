/*
 * Keeps the latest invite progress in memory as one Snapshot; update normalizes its inputs and
 * replaces the whole snapshot, which observers of state receive.
 */
package com.wellalix.app.entertainment

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * 邀请状态缓存（内存级）
 *
 * unlocked = true    → 已解锁
 * invitedCount       → 已邀好友数
 * requiredInvites    → 解锁所需人数
 * inviteLink         → 邀请链接
 */
object InviteStatusCache {

    data class Snapshot(
        /** 娱乐功能已解锁 */
        val entertainmentUnlocked: Boolean = true,
        val invitedCount: Int = 0,
        val requiredInvites: Int = 1,
        val inviteLink: String = ""
    )

    /**
     * Before any update, observers see unlocked with 0 of 1 invites.
     */
    private val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state.asStateFlow()

    /**
     * 写入邀请状态；已解锁时已邀人数至少记为所需人数，且已邀人数不超过所需人数。
     */
    fun update(
        unlocked: Boolean,
        invitedCount: Int,
        requiredInvites: Int = 1,
        inviteLink: String = ""
    ) {
        /**
         * A requirement of zero or less becomes 1, so the cap below is never under 1.
         */
        val req = requiredInvites.coerceAtLeast(1)
        val count = invitedCount.coerceAtLeast(0)
        /**
         * Example: unlocked, count 0, req 3 gives 3; locked, count 5, req 3 gives 5, which is then
         * capped to 3.
         */
        val effectiveCount = if (unlocked) count.coerceAtLeast(req) else count
        _state.update {
            Snapshot(
                entertainmentUnlocked = unlocked,
                invitedCount = effectiveCount.coerceAtMost(req),
                requiredInvites = req,
                inviteLink = inviteLink
            )
        }
    }
}
