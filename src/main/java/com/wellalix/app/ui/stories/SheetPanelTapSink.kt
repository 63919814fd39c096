/*
 * Supplies a reusable tap callback that does nothing when invoked.
 */
package com.wellalix.app.ui.stories

internal object SheetPanelTapSink : () -> Unit {
    override fun invoke() = Unit
}
