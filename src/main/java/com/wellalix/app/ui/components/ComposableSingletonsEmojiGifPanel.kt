/*
 * Holds ready-made composable lambdas for the emoji and GIF panel: two contents for the loading
 * slot of Coil's SubcomposeAsyncImage, an empty-result hint and a search icon. The loading lambdas
 * run in SubcomposeAsyncImageScope, a box scope, so they can align themselves inside the image
 * area. Neither reads the Loading state it receives.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.wellalix.app.ui.theme.ThemedTextMuted
import com.wellalix.app.ui.theme.brandAccent

object ComposableSingletonsEmojiGifPanel {
  /**
   * Provides brandAccent as the content color, then centers a 20 dp indicator, whatever size the
   * image slot has.
   */
  internal val loadingSpinner: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
      CompositionLocalProvider(LocalContentColor provides brandAccent) {
      CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(20.dp))
    }
  }


  /**
   * Has the same slot type as loadingSpinner, so either can be passed as loading content. The "?"
   * takes brandAccent through LocalContentColor because the Text sets no color of its own.
   */
  internal val placeholderMark: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
      CompositionLocalProvider(LocalContentColor provides brandAccent) {
      Text(text = "?")
    }
  }


  /**
   * A muted, centered 11 sp hint. It says there are no red hearts and points to the 🌐 tab, where
   * comma-separated queries still work.
   */
  internal val noRedHeartsHint: @Composable () -> Unit = {
      Text(text = "Нет красных сердечек — откройте вкладку 🌐 (поиск по классическим смайлам, запятые в запросе по-прежнему работают).", color = ThemedTextMuted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
  }


  /**
   * The icon is decorative: a null contentDescription keeps it out of accessibility output.
   */
  internal val searchIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Search, contentDescription = null, tint = brandAccent)
  }


}
