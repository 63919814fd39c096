/*
 * Shared no-argument callback that does nothing when invoked.
 */
package com.wellalix.app.ui.stars

private object StarsGiftSheetNoOp : () -> Unit {
    override fun invoke() {
        return Unit
    }
}
