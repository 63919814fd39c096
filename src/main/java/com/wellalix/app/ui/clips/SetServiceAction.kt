/*
 * A single-argument function object that passes the given string unchanged to
 * ClipsViewModel.setService.
 */
package com.wellalix.app.ui.clips

internal class SetServiceAction(private val viewModel: ClipsViewModel) : (String) -> Unit {
    override fun invoke(s: String) = viewModel.setService(s)
}
