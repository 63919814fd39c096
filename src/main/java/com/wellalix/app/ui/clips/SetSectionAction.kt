/*
 * A single-argument function object that passes the given string unchanged to
 * ClipsViewModel.setSection.
 */
package com.wellalix.app.ui.clips

internal class SetSectionAction(private val viewModel: ClipsViewModel) : (String) -> Unit {
    override fun invoke(s: String) = viewModel.setSection(s)
}
