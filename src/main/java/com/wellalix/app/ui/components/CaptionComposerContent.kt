/*
 * Renders a media caption composer: an optional view-once switch row above a caption field and a
 * round send button. Both pieces of state are MutableState objects supplied by the caller and
 * shared with three listener objects. ViewOnceToggleListener writes the switch result into
 * viewOnce, CaptionLimitListener writes each edit into caption, and SendAction reads both when
 * tapped and hands them to onSend. Because the listeners hold the state objects rather than copies
 * of their values, the field and switch pick up the latest values on the recomposition after each
 * write.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.ui.theme.brandAccent

/**
 * Тело панели ввода подписи к медиа:
 * - когда [showViewOnceToggle] — строка «Однопросмотрное» со `Switch`, переключающим
 *   [viewOnce] (колбэк [ViewOnceToggleListener]);
 * - `OutlinedTextField` подписи (колбэк [CaptionLimitListener] обрезает до 1000 символов),
 *   до 4 строк, со скруглением 22dp и цветами [brandAccent];
 * - круглая кнопка отправки 48dp на фоне [brandAccent] (колбэк [SendAction]).
 */
internal class CaptionComposerContent(
  private val showViewOnceToggle: Boolean,
  private val viewOnce: MutableState<Boolean>,
  private val onSend: (String, Boolean) -> Unit,
  private val caption: MutableState<String>,
) : @Composable () -> Unit {
  /**
   * Each composition reads caption.value and viewOnce.value, so a write by a listener or by the
   * caller redraws the field and the switch.
   */
  @Composable
  override fun invoke() {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // When false, the switch row is not composed at all, yet viewOnce is still passed to onSend
      // with whatever value the caller set.
      if (showViewOnceToggle) {
        Row(
          modifier =
            Modifier
              .fillMaxWidth()
              .padding(horizontal = 16.dp, vertical = 8.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Weight 1f takes the leftover row width, which pushes the Switch to the right edge.
          Text(
            text = "Однопросмотрное",
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 15.sp,
          )
          // remember with no key keeps one listener instance across recompositions.
          Switch(
            checked = viewOnce.value,
            onCheckedChange = remember { ViewOnceToggleListener(viewOnce) },
          )
        }
      }
      // Bottom alignment keeps the send button level with the field's last line as the field grows
      // to four lines.
      Row(
        modifier =
          Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
      ) {
        // The field is controlled: it shows caption.value, and typed text appears only after the
        // listener stores it, so a 1200-character paste shows as its first 1000 characters.
        OutlinedTextField(
          value = caption.value,
          onValueChange = remember { CaptionLimitListener(caption) },
          modifier = Modifier.weight(1f),
          placeholder = captionFieldPlaceholder(),
          maxLines = 4,
          shape = RoundedCornerShape(22.dp),
          colors =
            OutlinedTextFieldDefaults.colors(
              focusedTextColor = Color.White,
              unfocusedTextColor = Color.White,
              focusedBorderColor = brandAccent,
              unfocusedBorderColor = Color(4280957514L),
              cursorColor = brandAccent,
              focusedContainerColor = Color(4279113249L),
              unfocusedContainerColor = Color(4279113249L),
            ),
        )
        Spacer(Modifier.width(8.dp))
        // Keyed on onSend, so a new callback from the caller rebuilds SendAction; caption and
        // viewOnce are read at tap time, not captured as values.
        IconButton(
          onClick = remember(onSend) { SendAction(onSend, caption, viewOnce) },
          modifier =
            Modifier
              .size(48.dp)
              .background(brandAccent, CircleShape),
          content = captionSendIcon(),
        )
      }
    }
  }
}

/** Placeholder of the caption field. */
internal fun captionFieldPlaceholder(): @Composable () -> Unit = {
  Text("Подпись…", color = Color.White.copy(alpha = 0.5f))
}

/** Face of the round send button. */
internal fun captionSendIcon(): @Composable () -> Unit = {
  Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = Color.White)
}
