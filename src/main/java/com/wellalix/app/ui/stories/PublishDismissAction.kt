/*
 * Dismiss handler that ignores requests while the publishing flag captured at construction is
 * true.
 */
package com.wellalix.app.ui.stories

internal class PublishDismissAction(
    private val publishing: Boolean,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!publishing) onDismiss()
    }
}
