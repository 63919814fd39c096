/*
 * Composable button that leaves selection mode by passing the three shared selection states to
 * exitSelectMode when tapped.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class SelectModeButton(
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val selectArmUntilMs: MutableLongState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The state objects themselves are passed, not their values, so exitSelectMode works on
        // the selection as it stands at tap time.
        IconButton(
            onClick = {
                exitSelectMode(selectMode, selectedIds, selectArmUntilMs)
            },
            content = FavoritesScreenIcons.cancelSelectionIcon,
        )
    }
}
