/*
 * Renders a small uppercase section heading as a lazy list item; the receiver means it can only be
 * called from lazy item content.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CreateGroupContactsHeader() {
    // Size, weight, colour and padding match CreateGroupSearchHeader, so the two section titles
    // line up visually.
    Text(
        "КОНТАКТЫ",
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
    )
}
