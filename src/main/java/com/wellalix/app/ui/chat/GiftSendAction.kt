/*
 * Sends the selected catalog gift to one user in a coroutine, using a busy flag against repeated
 * sends. On success it finds the sent catalog item for the celebration state and calls onSent. On
 * failure it shows an API error message and clears busy.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.GiftCatalogItemDto
import com.wellalix.app.data.model.SendGiftRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GiftSendAction(
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val api: QchatApi,
  private val toUserId: Long,
  private val selected: MutableState<String>,
  private val anonymous: MutableState<Boolean>,
  private val note: MutableState<String>,
  private val onSent: () -> Unit,
  private val catalog: MutableState<List<GiftCatalogItemDto>>,
  private val celebration: MutableState<GiftCatalogItemDto?>,
) : Function0<Unit> {
  override fun invoke() {
    // Ignores presses while a send is in flight.
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
      // Read once, so the celebration lookup uses the key that was actually sent, even if the
      // selection changes meanwhile.
      val key = selected.value
      runCatching {
        val isAnon = anonymous.value
        // A blank note is sent as null.
        api.sendGift(
          SendGiftRequest(
            toUserId,
            key,
            isAnon,
            note.value.ifBlank { null },
          ),
        )
      }
        .onSuccess {
          // Is null if the key is not in the loaded catalog, which leaves the celebration empty.
          val sent =
            catalog.value.firstOrNull {
              it.key == key
            }
          celebration.value = sent
          onSent()
        }
        .onFailure {
          error.value =
            ApiErrors.message(
              it,
              "Не удалось отправить",
            )
          // Busy is reset only here; after a success it stays true.
          busy.value = false
        }
    }
  }
}
