/*
 * Shows a fixed Russian hint as a single lazy list item in the secondary colour at 14 sp.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CreateGroupEmptyContactsText() {
    // The padding is 16 dp on every side, the same as CreateGroupNoResultsText.
    Text(
        "Пока нет контактов — начните личный чат или найдите людей поиском",
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 14.sp,
        modifier = Modifier.padding(16.dp)
    )
}
