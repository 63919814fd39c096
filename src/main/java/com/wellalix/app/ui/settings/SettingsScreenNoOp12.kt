package com.wellalix.app.ui.settings

/**
 * Empty callback used where the action needs no behaviour.
 */
internal object SettingsScreenNoOp12 : () -> Unit {
    public override fun invoke() {
    }
}
