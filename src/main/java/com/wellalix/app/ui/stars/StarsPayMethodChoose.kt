/*
 * Sends a confirmed choice to the Qpay or Kassly callback, based on the kind fixed at
 * construction.
 */
package com.wellalix.app.ui.stars

internal class StarsPayMethodChoose(
    private val kind: StarsPayMethodKind,
    private val onChooseQpay: () -> Unit,
    private val onChooseKassly: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            StarsPayMethodKind.Qpay -> onChooseQpay()
            StarsPayMethodKind.Kassly -> onChooseKassly()
        }
    }
}
