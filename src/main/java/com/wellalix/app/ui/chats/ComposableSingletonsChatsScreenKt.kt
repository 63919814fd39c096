/*
 * Holds each chat-screen composable lambda as a @JvmField in one object, which makes each one a
 * static field, so every reference shares a single instance. The field types keep each lambda's
 * receiver: the RowScope entries fit Row content slots, and the LazyItemScope entry fits a lazy
 * list item.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatsScreenKt {
    @JvmField
    val composeIcon: @Composable () -> Unit = ChatsComposeIcon

    @JvmField
    val favoritesIcon: @Composable () -> Unit = FavoritesIcon

    @JvmField
    val announcementReplyPlaceholder: @Composable () -> Unit = AnnouncementReplyPlaceholder

    @JvmField
    val announcementReplyLabel: @Composable RowScope.() -> Unit = AnnouncementReplyLabel

    @JvmField
    val announcementDismissLabel: @Composable RowScope.() -> Unit = AnnouncementDismissLabel

    @JvmField
    val noChatsItem: @Composable LazyItemScope.() -> Unit = NoChatsItem
}
