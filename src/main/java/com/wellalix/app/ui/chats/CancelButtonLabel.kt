/*
 * Emits the localized cancel string as one Text inside a RowScope, the receiver type of Material
 * button content.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.wellalix.app.ui.i18n.L10n

private class CancelButtonLabel(
    private val l10n: L10n,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(l10n.cancel)
    }
}
