/*
 * A single-argument function object that passes the given string unchanged to
 * ClipsViewModel.setYtSearchDuration.
 */
package com.wellalix.app.ui.clips

internal class SetYtSearchDurationAction(private val viewModel: ClipsViewModel) : (String) -> Unit {
    override fun invoke(v: String) = viewModel.setYtSearchDuration(v)
}
