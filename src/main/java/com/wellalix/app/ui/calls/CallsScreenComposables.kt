/*
 * Keeps the calls screen's title, back arrow and call icons as composable lambdas stored in one
 * object. Because they are vals on an object, the screen gets the same lambda instances each time
 * it passes them as slot content.
 */
package com.wellalix.app.ui.calls

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.ui.theme.brandAccent

/**
 * Composable-лямбды для CallsScreen: заголовок, кнопка «Назад» и иконки звонков.
 */
internal object CallsScreenComposables {
    val titleText: @Composable () -> Unit = @Composable {
        // A letter spacing of -0.4 sp slightly tightens the 28 sp bold title.
        Text("Звонки", fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp)
    }
    val backIcon: @Composable () -> Unit = @Composable {
        // The auto-mirrored arrow flips in right-to-left layouts, and screen readers announce the
        // content description.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
    val audioCallIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Phone, contentDescription = "Позвонить", Modifier.size(20.dp), tint = brandAccent)
    }
    val videoCallIcon: @Composable () -> Unit = @Composable {
        // Unlike the brand-accent audio icon, this icon follows the theme's onSurface color, so
        // the two differ in color as well as shape.
        Icon(Icons.Default.Videocam, contentDescription = "Видеозвонок", Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface)
    }
}
