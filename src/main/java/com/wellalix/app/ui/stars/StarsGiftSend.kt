/*
 * Validates the selected peer and typed amount against the balance, then sends a stars gift in a
 * coroutine and reports problems through errState. busyState blocks repeat taps: it is set before
 * the request and cleared only on failure, since success ends with onDone and onDismiss.
 */
package com.wellalix.app.ui.stars

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.StarsGiftRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StarsGiftSend(
  private val bal: Int,
  private val scope: CoroutineScope,
  private val busyState: MutableState<Boolean>,
  private val selectedState: MutableState<StarsGiftPeer?>,
  private val amountTextState: MutableState<String>,
  private val errState: MutableState<String?>,
  private val api: QchatApi,
  private val context: Context,
  private val onDone: (Int) -> Unit,
  private val onDismiss: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    if (busyState.value) return
    val peer = selectedState.value
    // Empty or non-numeric text becomes 0, which the amount check below rejects.
    val amount = (amountTextState.value.toIntOrNull() ?: 0)
    if (peer == null || peer.id <= 0L) {
      errState.value = "Выберите контакта или @username"
      return
    }
    if (amount <= 0) {
      errState.value = "Укажите сумму ★"
      return
    }
    // Checks against bal given at construction; for example, bal 50 with amount 60 is rejected
    // here.
    if (amount > bal) {
      errState.value = "Недостаточно ★ (есть ${bal})"
      return
    }
    busyState.value = true
    errState.value = null
    scope.launch {
      runCatching {
        api.starsGift(
          StarsGiftRequest(
            peer.id,
            amount,
            "g-${System.currentTimeMillis()}",
          ),
        )
      }.onSuccess { resp ->
        if (!resp.ok) {
          errState.value = resp.message ?: "Не удалось подарить"
          busyState.value = false
        } else {
          // The balance the server reports is stored, rather than bal minus amount.
          StarsBalanceStore.applyBalance(resp.balance)
          StarsBalanceStore.invalidateLedger()
          Toast.makeText(context, resp.message ?: "Отправлено ${amount}★", Toast.LENGTH_SHORT).show()
          onDone(resp.balance)
          onDismiss()
        }
      }.onFailure {
        errState.value = "Ошибка подарка"
        busyState.value = false
      }
    }
  }
}
