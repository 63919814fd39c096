package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import coil.compose.SubcomposeAsyncImage
import com.wellalix.app.ui.components.resolveMediaUrl

/**
 * A gift's picture (a still or animated image from the server's gift assets) at [size]; the
 * gift's emoji stands in while there is no URL or the image fails to load.
 */
@Composable
fun GiftAnimIcon(animUrl: String?, emojiFallback: String, size: Dp) {
    val fallback: @Composable () -> Unit = {
        Text(emojiFallback, fontSize = with(LocalDensity.current) { (size * 0.7f).toSp() })
    }
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        val url = resolveMediaUrl(animUrl)
        if (url == null) fallback() else SubcomposeAsyncImage(
            model = url,
            contentDescription = emojiFallback,
            modifier = Modifier.size(size),
            loading = { fallback() },
            error = { fallback() },
        )
    }
}
