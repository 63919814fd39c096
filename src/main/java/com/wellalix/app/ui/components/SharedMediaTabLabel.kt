/*
 * Builds one shared-media tab title and styles it by selection. The tab's name gets the item count
 * appended, and the label is drawn as selected when the integer in tabState equals this label's
 * index.
 */
package com.wellalix.app.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.wellalix.app.ui.theme.brandAccent

@Composable
internal fun SharedMediaTabLabel(tab: SharedMediaTab, count: Int, index: Int, tabState: MutableIntState) {
    // A zero or negative count shows only the name. For example, Photos with count 3 gives the
    // name, a space and 3.
    val label =
        when (tab) {
            SharedMediaTab.Photos -> "Фото${if (count > 0) " $count" else ""}"
            SharedMediaTab.Videos -> "Видео${if (count > 0) " $count" else ""}"
            SharedMediaTab.Files -> "Файлы${if (count > 0) " $count" else ""}"
            SharedMediaTab.Links -> "Ссылки${if (count > 0) " $count" else ""}"
            SharedMediaTab.Voice -> "Голос${if (count > 0) " $count" else ""}"
        }
    // Reading tabState.intValue here makes the label recompose when the selection changes.
    Text(
        text = label,
        color = if (tabState.intValue == index) brandAccent else MaterialTheme.colorScheme.secondary,
        fontSize = 14.sp,
        fontWeight = if (tabState.intValue == index) FontWeight.SemiBold else FontWeight.Normal,
    )
}
