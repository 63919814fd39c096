/*
 * Asks the API for a Kassly invoice for one stars pack and routes the reply into UI state. On a
 * reply it clears packBusy, then either shows an error toast, credits an already paid order
 * locally, or stores the invoice in kasslyPay for the payment step. A thrown failure also clears
 * packBusy and shows a toast.
 */
package com.wellalix.app.ui.stars

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.StarsKasslyPurchaseDto
import com.wellalix.app.data.model.StarsKasslyPurchaseRequest
import com.wellalix.app.data.model.StarsMeDto
import com.wellalix.app.data.model.StarsPackDto

internal class KasslyPurchaseAction(
    private val pack: StarsPackDto,
    private val api: QchatApi,
    private val context: Context,
    private val me: StarsMeDto?,
    private val onMe: (StarsMeDto) -> Unit,
    private val packBusy: MutableState<Boolean>,
    private val confirmPack: MutableState<StarsPackDto?>,
    private val kasslyPay: MutableState<StarsKasslyPurchaseDto?>,
) {
    suspend operator fun invoke() {
            runCatching {
            // The pack id plus the current millis gives a new client key for each attempt, such as
            // C5-123.
            val orderId = "${pack.id}-${System.currentTimeMillis()}"
            // Only packs whose id starts with C or c send their stars count, and all others send
            // null.
            api.starsPurchaseKassly(
                StarsKasslyPurchaseRequest(
                    packId = pack.id,
                    stars = if (pack.id.startsWith("C", ignoreCase = true)) pack.stars else null,
                    clientKey = orderId,
                ),
            )
        }.onSuccess { res ->
            packBusy.value = false
            when {
                !res.ok -> {
                    Toast.makeText(context, res.message ?: res.error ?: "Не удалось создать счёт Kassly", Toast.LENGTH_LONG).show()
                }
                res.alreadyPaid -> {
                    confirmPack.value = null
                    // Uses the server balance when it is given, otherwise adds res.stars to the
                    // known balance, so a null balance, a me balance of 40 and 100 stars give 140.
                    val next = res.balance ?: ((me?.balance ?: 0) + res.stars)
                    onMe((me ?: StarsMeDto()).copy(balance = next))
                    StarsBalanceStore.invalidateLedger()
                    Toast.makeText(context, res.message ?: "+${res.stars}★", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    confirmPack.value = null
                    kasslyPay.value = res
                }
            }
        }.onFailure {
            packBusy.value = false
            Toast.makeText(context, "Не удалось открыть Kassly", Toast.LENGTH_LONG).show()
        }
    }
}
