/*
 * Callback that hands the wiki result's URL to whatever activity handles ACTION_VIEW.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

/**
 * Opens the wiki result's link with ACTION_VIEW; failures are ignored.
 */
internal class OpenWikiUrlAction(
    private val columnScope: ColumnScope,
    private val context: Context,
    private val wiki: ChatViewModel.WikiResult,
) : () -> Unit {
    override fun invoke() {
        with(columnScope) {
            // runCatching swallows exceptions from parsing or startActivity, such as no matching
            // activity, so the tap simply does nothing.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(wiki.url))
                )
            }
        }
    }
}
