/*
 * Returns a setter lambda that writes each value into the given state flag.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal fun giftSendSheetFlagSetter(flag: MutableState<Boolean>): (Boolean) -> Unit = { v -> flag.value = v }
