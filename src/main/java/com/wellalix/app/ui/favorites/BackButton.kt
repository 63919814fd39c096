/*
 * Composable icon button that runs the supplied onBack lambda when tapped and shows the back icon
 * as its content.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
            content = FavoritesScreenIcons.backIcon,
        )
    }
}
