/*
 * A single-argument function object that passes the given string unchanged to
 * ClipsViewModel.setRubric.
 */
package com.wellalix.app.ui.clips

internal class SetRubricAction(private val viewModel: ClipsViewModel) : (String) -> Unit {
    override fun invoke(r: String) = viewModel.setRubric(r)
}
