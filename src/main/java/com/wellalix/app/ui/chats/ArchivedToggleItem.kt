/*
 * Renders the archived-chats toggle row of a lazy chat list. It is a class implementing the
 * composable item lambda, so it can be passed wherever item content is expected. Helper functions
 * build the row's headline, supporting text and trailing content from two states: the set of
 * archived chat IDs and the open/closed flag. A click hands that same mutable flag to the toggle
 * helper.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.i18n.L10n

internal class ArchivedToggleItem(
    private val archivedChatIdsState: State<Set<Long>>,
    private val showArchivedState: MutableState<Boolean>,
    private val l10n: L10n,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // If the last chat is unarchived while the archived list is open, this count drops to 0.
        // The row still stays, because the flag below is still true.
        val archivedCount = archivedChatIdsOf(archivedChatIdsState).size
        // Shown while there are archived chats or the archived list is open
        if (archivedCount > 0 || showArchivedOf(showArchivedState)) {
            // The click handler is built inside remember with no keys. It is created on this row's
            // first composition and reused on later recompositions.
            ListItem(
                headlineContent = archivedHeadline(showArchivedState),
                supportingContent = archivedSupporting(archivedCount, l10n, showArchivedState),
                leadingContent = archivedLeadingContent(),
                trailingContent = archivedTrailing(showArchivedState),
                modifier = Modifier.clickable(onClick = remember { toggleArchivedClick(showArchivedState) }),
            )
            HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f))
        }
    }
}
