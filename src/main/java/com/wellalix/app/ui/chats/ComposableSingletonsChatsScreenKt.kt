package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Holds each composable lambda once, so every caller shares the same instances.
 */
internal object ComposableSingletonsChatsScreenKt {
    @JvmField
    val lambda1: @Composable () -> Unit = ChatsScreenLambda1

    @JvmField
    val lambda2: @Composable () -> Unit = ChatsScreenLambda2

    @JvmField
    val lambda3: @Composable () -> Unit = ChatsScreenLambda3

    @JvmField
    val lambda4: @Composable RowScope.() -> Unit = ChatsScreenLambda4

    @JvmField
    val lambda5: @Composable RowScope.() -> Unit = ChatsScreenLambda5

    @JvmField
    val lambda6: @Composable LazyItemScope.() -> Unit = ChatsScreenLambda6
}
