/*
 * Lists the seven main tabs, and their ordinals follow the declaration order.
 */
package com.wellalix.app.ui.components

enum class MainTab {
    CHATS, CONTACTS, CLIPS, QPAY, CALLS, SETTINGS, PROFILE
}
