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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.wellalix.app.ui.components.resolveMediaUrl

/**
 * A gift's picture at [size]: the (possibly animated) image at [animUrl], relative paths going to
 * the backend; the [emojiFallback] stands in while there is no URL or the image fails to load.
 */
@Composable
fun GiftAnimIcon(animUrl: String?, emojiFallback: String, size: Dp) {
    val url = remember(animUrl) { resolveMediaUrl(animUrl) }
    var failed by remember(url) { mutableStateOf(url == null) }
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        if (failed) {
            Text(emojiFallback, fontSize = with(LocalDensity.current) { (size * 0.7f).toSp() })
        } else {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.size(size),
                onError = { failed = true },
            )
        }
    }
}
