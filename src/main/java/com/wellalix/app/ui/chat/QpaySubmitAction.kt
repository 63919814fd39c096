/*
 * Parses the amount with commas turned into dots, so "12,5" becomes 12.5, and calls onSubmit only
 * for a positive number; unparsable, zero or negative amounts do nothing.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class QpaySubmitAction(private val onSubmit: (Double, String, String) -> Unit, private val amount: MutableState<String>, private val currency: MutableState<String>, private val note: MutableState<String>) : () -> Unit { override fun invoke() { val parsed = amount.value.replace(',', '.').toDoubleOrNull(); if (parsed != null && !(parsed <= 0.0)) onSubmit(parsed, currency.value, note.value) } }
