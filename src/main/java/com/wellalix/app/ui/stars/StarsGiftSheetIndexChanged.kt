/*
 * Index-change callback that ignores the index it receives and does nothing.
 */
package com.wellalix.app.ui.stars

private object StarsGiftSheetIndexChanged : (Int) -> Unit {
    override fun invoke(index: Int) {
        return Unit
    }
}
