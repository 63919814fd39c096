/*
 * A no-argument function object that calls ClipsViewModel.refreshInviteGateManual each time it is
 * invoked.
 */
package com.wellalix.app.ui.clips

internal class RefreshInviteGateAction(private val viewModel: ClipsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshInviteGateManual()
}
