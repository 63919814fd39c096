/*
 * Draws one entry of a lazy list of users: the user at the given index is shown as a contact row,
 * with a click handler made from the view model, that user and the caller's callback, followed by
 * an inset divider.
 */
package com.wellalix.app.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.UserDto

// Contact list item: the contact row followed by an inset divider
class PhoneContactItem(
    private val items: List<UserDto>,
    private val viewModel: SearchViewModel,
    private val onUserClick: (String, String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        idx: Int,
    ) {
            // The index must lie within items, or this lookup throws.
            val peer = items[idx]
            ContactRow(
                entry = peer,
                onClick = ContactClick4(viewModel, peer, onUserClick),
            )
            HorizontalDivider(modifier = Modifier.padding(start = 76.dp))
        }
}
