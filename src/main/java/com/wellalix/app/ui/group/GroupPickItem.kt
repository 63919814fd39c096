/*
 * Composes one row of the group member pick list. It reads the user at `index` and checks the
 * current selection set. It then draws a `ContactPickRow` that shows the user as selected when the
 * user's id is in the set. Taps go to a `ToggleGroupUser`, which writes the shared id, user-map
 * and error states; the composer remembers that handler between passes.
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.model.UserDto

private class GroupPickItem(
    private val items: List<UserDto>,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<Long>>,
    private val selectedUsers: androidx.compose.runtime.MutableState<Map<Long, UserDto>>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : (androidx.compose.foundation.lazy.LazyItemScope, Int, androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(
        item: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
        composer: androidx.compose.runtime.Composer,
        changed: Int
    ) {
        var mask = changed
        androidx.compose.runtime.sourceInformation(
            composer,
            "C148@6730L22:LazyDsl.kt#428nma"
        )
        // Changed bits: 14 covers the item scope, 112 the index
        if ((mask and 14) == 0) {
            // Without caller change info, the composer decides: 4 records a changed scope, 2 an
            // unchanged one.
            mask = mask or if (composer.changed(item)) 4 else 2
        }
        if ((mask and 112) == 0) {
            mask = mask or if (composer.changed(index)) 32 else 16
        }
        // The previous output is reused only when all checked arguments are unchanged and the
        // composer is skipping; any change recomposes the row.
        if ((mask and 731) != 146 || !composer.skipping) {
            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventStart(
                -632812321,
                mask,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
            )
            // This throws if `index` falls outside `items`.
            val user = items[index]
            // Reading `.value` here subscribes the row, so replacing the selection set recomposes
            // it.
            val ids = selectedIds.value
            composer.startReplaceableGroup(-24664215)
            val userChanged = composer.changed(user)
            var groupInvoke = composer.rememberedValue()
            // The handler is rebuilt when the remembered slot is Empty or `user` has changed;
            // otherwise the cached one is kept.
            if (userChanged || groupInvoke == androidx.compose.runtime.Composer.Companion.Empty) {
                groupInvoke = ToggleGroupUser(user, selectedIds, selectedUsers, error)
                composer.updateRememberedValue(groupInvoke)
            }
            val onToggle = groupInvoke as (() -> Unit)
            composer.endReplaceableGroup()
            ContactPickRow(
                user,
                user.id in ids,
                onToggle,
                composer,
                ((mask and 14) shr 3) and 14
            )
            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
