/*
 * Keeps only digits, dots and commas from typed text, so "1a2,5" is stored as "12,5".
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class QpayAmountFilter(private val amount: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { amount.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' } } }
