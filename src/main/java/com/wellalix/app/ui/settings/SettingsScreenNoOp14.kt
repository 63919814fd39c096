package com.wellalix.app.ui.settings

/**
 * Empty callback; a singleton, so no allocation per use.
 */
internal object SettingsScreenNoOp14 : () -> Unit {
    public override fun invoke() {
    }
}
