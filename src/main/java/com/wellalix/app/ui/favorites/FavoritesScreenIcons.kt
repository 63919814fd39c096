package com.wellalix.app.ui.favorites

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Holds the saved-messages screen's icon lambdas once, so every button shares the same instances.
 */
internal object FavoritesScreenIcons {
    /** Leaves select mode. */
    @JvmField
    val cancelSelectionIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Отменить выбор") }

    /** Copies the selected items. */
    @JvmField
    val copyIcon: @Composable () -> Unit = { Icon(Icons.Default.ContentCopy, contentDescription = "Копировать") }

    /** Asks to delete the selected items. */
    @JvmField
    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = "Удалить") }

    /** Leaves the screen. */
    @JvmField
    val backIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "Назад") }
}
