/*
 * Callback that sets the shared currency state to "USDT"; visible only in this file.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

private class SelectUsdtCurrency(private val currency: MutableState<String>) : () -> Unit { override fun invoke() { currency.value = "USDT" } }
