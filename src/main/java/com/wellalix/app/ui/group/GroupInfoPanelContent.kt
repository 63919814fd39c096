/*
 * Shows the group info body inside a glass panel that spans the width, with 12 dp side padding and
 * an 18 dp corner radius, followed by a 12 dp spacer. Every constructor value is passed unchanged
 * and in the same order to GroupInfoPanelBody. This class holds no state or logic of its own.
 */
package com.wellalix.app.ui.group

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.ui.components.GlassPanel
import kotlinx.coroutines.CoroutineScope

/** List item that shows the info panel inside a glass card, followed by a spacer. */
internal class GroupInfoPanelContent(
    private val canAdmin: Boolean,
    private val channelAbout: String,
    private val isOwner: Boolean,
    private val channelDescription: MutableState<String>,
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val showLeaveConfirm: MutableState<Boolean>,
    private val chat: State<ChatDto?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
    private val channelSlug: MutableState<String?>,
    private val showRotateInviteConfirm: MutableState<Boolean>,
) : @Composable
    /**
     * The type LazyItemScope.() -> Unit is the same as a function taking LazyItemScope first,
     * which is why invoke takes the scope as a parameter; the scope itself goes unused.
     */
    LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Arguments are positional, so reordering them can swap same-typed values, such as the two
        // MutableState<Boolean> flags, without a compile error.
        GlassPanel(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), radius = 18.dp) { GroupInfoPanelBody(canAdmin, channelAbout, isOwner, channelDescription, vm, chatId, showLeaveConfirm, chat, context, scope, snack, channelSlug, showRotateInviteConfirm) }
        Spacer(Modifier.height(12.dp))
    }
}
