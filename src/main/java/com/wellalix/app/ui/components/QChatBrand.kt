package com.wellalix.app.ui.components

import androidx.compose.ui.graphics.Color
import com.wellalix.app.ui.theme.QchatBlue

/** Fixed brand colours for media chrome that is drawn over black, whatever the theme's accent. */
internal object QChatBrand {
    val Primary: Color = QchatBlue
    val PrimarySoft: Color = Color(0xFF6FC8F5)
}
