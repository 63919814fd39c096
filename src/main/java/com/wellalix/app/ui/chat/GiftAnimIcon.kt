package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.wellalix.app.ui.components.resolveMediaUrl

/**
 * A gift's picture (server path or full URL) in a square of [size]; the emoji stands in while the
 * picture is missing or fails to load, so a gift never shows as an empty box.
 */
@Composable
fun GiftAnimIcon(animUrl: String?, emojiFallback: String, size: Dp) {
    val url = resolveMediaUrl(animUrl)
    var failed by remember(url) { mutableStateOf(false) }
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        if (url == null || failed) {
            Text(emojiFallback, fontSize = (size.value * 0.6f).sp)
        } else {
            AsyncImage(
                model = url,
                contentDescription = emojiFallback,
                modifier = Modifier.size(size),
                onError = { failed = true },
            )
        }
    }
}
