/*
 * Fills the FAB menu sheet with one row of three labelled bubble actions: search, group creation
 * and channel creation. Each bubble's click is a FabSearchAction, FabCreateGroupAction or
 * FabCreateChannelAction. Each of these first sets showFabMenu to false and then calls its
 * callback, so the menu closes before the chosen flow starts.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.components.GlassBubbleAction
import com.wellalix.app.ui.i18n.L10n

// FAB menu sheet content

class FabMenuSheetContent(
    private val l10n: L10n,
    private val onSearchClick: () -> Unit,
    private val onCreateGroupClick: () -> Unit,
    private val onCreateChannelClick: () -> Unit,
    private val showFabMenu: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called with a column receiver, such
     * as a sheet's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Each child has weight 1f, so the row's full width splits into three equal columns; top
        // alignment keeps the bubbles' tops level even when their labels differ in height.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The remember is keyed only on the callback, so a new action is built when
            // onSearchClick changes, but a different showFabMenu on its own does not rebuild it.
            GlassBubbleAction(
                label = l10n.privateChat, icon = Icons.Default.Search,
                color = Color(0xFF6C5CE7), onClick = remember(onSearchClick) { FabSearchAction(onSearchClick, showFabMenu) },
                modifier = Modifier.weight(1f),
            )
            GlassBubbleAction(
                label = l10n.group, icon = Icons.Default.Group,
                color = Color(0xFF0984E3), onClick = remember(onCreateGroupClick) { FabCreateGroupAction(onCreateGroupClick, showFabMenu) },
                modifier = Modifier.weight(1f),
            )
            GlassBubbleAction(
                label = l10n.channel, icon = Icons.Default.Campaign,
                color = Color(0xFFE17055), onClick = remember(onCreateChannelClick) { FabCreateChannelAction(onCreateChannelClick, showFabMenu) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
