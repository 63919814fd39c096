package com.wellalix.app.ui.chat

/**
 * Action that does nothing.
 */
internal object EmptyAction : () -> Unit {
    /**
     * A single shared instance serves every caller needing a no-op.
     */
    override fun invoke() {}
}
