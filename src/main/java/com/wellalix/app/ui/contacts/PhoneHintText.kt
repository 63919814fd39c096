/*
 * Shows the current hint in small accent-coloured type. Reading hint.value during composition
 * makes the text recompose whenever the hint changes, and an empty hint still renders an empty
 * Text.
 */
package com.wellalix.app.ui.contacts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.wellalix.app.ui.theme.brandAccent

@Composable
fun PhoneHintText(hint: MutableState<String>) {
    Text(
        text = hint.value,
        color = brandAccent,
        fontSize = 12.sp,
    )
}
