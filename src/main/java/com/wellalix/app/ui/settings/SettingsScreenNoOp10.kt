package com.wellalix.app.ui.settings

/**
 * Empty callback for slots that need a non-null handler.
 */
internal object SettingsScreenNoOp10 : () -> Unit {
    public override fun invoke() {
    }
}
