/*
 * Callback that sets the shared currency state to "RUB"; visible only in this file.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

private class SelectRubCurrency(private val currency: MutableState<String>) : () -> Unit { override fun invoke() { currency.value = "RUB" } }
