/*
 * Handles a tap on branded pack pIdx. It hides the keyboard, marks the category as chosen by the
 * user and selects the pack. It then resets the branded category to 0 and writes -1 to
 * categoryIndex.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

private class BrandedPackClickAction(
    private val pIdx: Int,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val userPickedCategory: MutableState<Boolean>,
    private val brandedPackIndex: MutableIntState,
    private val brandedCatIndex: MutableIntState,
    private val categoryIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        keepSheetKeyboardDown(focusManager, keyboardController)
        setUserPickedCategory(userPickedCategory, true)
        setBrandedPackIndex(brandedPackIndex, pIdx)
        // Each pack tap starts at branded category 0, whatever was chosen under the previous pack.
        setBrandedCatIndex(brandedCatIndex, 0)
        setCategoryIndex(categoryIndex, -1)
    }
}
