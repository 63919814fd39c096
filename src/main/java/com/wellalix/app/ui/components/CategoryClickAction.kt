/*
 * Handles a tap on category idx by hiding the keyboard, marking the choice as the user's and
 * storing idx in categoryIndex. Unlike the branded-pack tap, it leaves the pack indices as they
 * are.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class CategoryClickAction(
    private val idx: Int,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val userPickedCategory: MutableState<Boolean>,
    private val categoryIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        keepSheetKeyboardDown(focusManager, keyboardController)
        setUserPickedCategory(userPickedCategory, true)
        setCategoryIndex(categoryIndex, idx)
    }
}
