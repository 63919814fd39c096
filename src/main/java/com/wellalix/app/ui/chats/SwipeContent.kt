/*
 * Wraps plain composable item content so it fits a slot that expects a RowScope lambda.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class SwipeContent(
    private val itemContent: @Composable () -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        itemContent()
    }
}
