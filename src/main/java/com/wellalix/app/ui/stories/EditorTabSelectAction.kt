/*
 * Switches the editor to the fixed tab given at construction.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class EditorTabSelectAction(
    private val tab: EditorTab,
    private val tabState: MutableState<EditorTab>,
    private val showEmojiState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setTab(tabState, tab)
        // The emoji panel stays as it is only for TRIM and TEXT; selecting any other tab hides it.
        if (tab != EditorTab.TRIM && tab != EditorTab.TEXT) setShowEmoji(showEmojiState, false)
    }
}
