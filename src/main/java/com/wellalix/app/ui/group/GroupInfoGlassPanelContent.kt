/*
 * Builds the body of a channel's info panel from state holders owned by the caller. Typing only
 * updates the caller's channelDescription and channelSlug; nothing reaches the view model until a
 * save button sends the current text with chatId. The leave and rotate buttons only set the
 * caller's confirmation flags, so any follow-up depends on whoever observes them. The invite link
 * is read from chat on each recomposition, and copy and share go through separate action
 * factories. canAdmin, isOwner and whether a link exists decide which sections appear.
 */
package com.wellalix.app.ui.group

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.CoroutineScope

/**
 * Стеклянная панель канала: описание (редактируемое для администраторов), выход из канала
 * для не-владельца, пригласительная ссылка с копированием и отправкой, а для администраторов —
 * адрес канала и смена ссылки.
 */
@Composable
internal fun BoxScope.GroupInfoGlassPanelContent(
    canAdmin: Boolean,
    channelAbout: String?,
    isOwner: Boolean,
    channelDescription: MutableState<String>,
    vm: GroupInfoViewModel,
    chatId: Long,
    showLeaveConfirm: MutableState<Boolean>,
    chat: State<ChatDto?>,
    context: Context,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    channelSlug: MutableState<String>,
    showRotateInviteConfirm: MutableState<Boolean>,
) {
    // The sections stack top to bottom in a fixed order: description, leave button, invite link,
    // then the admin-only address and link controls.
    Column(Modifier.padding(16.dp)) {
        Text("\u041e \u043a\u0430\u043d\u0430\u043b\u0435", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Admins get an editable field and a save button; everyone else gets read-only text built
        // from channelAbout, with a fixed fallback label when channelAbout is null.
        if (canAdmin) {
            OutlinedTextField(
                channelDescription.value,
                { channelDescription.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435") },
                maxLines = 5,
                minLines = 2
            )
            Spacer(Modifier.height(8.dp))
            // The value is sent exactly as typed, with no trimming, so an empty field is sent as
            // an empty string.
            Button(
                onClick = { vm.setChannelDescription(chatId, channelDescription.value) },
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = brandAccent)
            ) { Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c") }
        } else Text(
            channelAbout ?: "\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u043d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
            fontSize = 14.sp
        )
        // An owner never sees this button. Pressing it only sets showLeaveConfirm to true; nothing
        // else happens in this code.
        if (!isOwner) {
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = { showLeaveConfirm.value = true },
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) { Text("\u041e\u0442\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f") }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "\u041f\u0440\u0438\u0433\u043b\u0430\u0441\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0441\u0441\u044b\u043b\u043a\u0430",
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(8.dp))
        // A null chat or a null inviteLink both become an empty string. isNotBlank also treats a
        // whitespace-only link as missing, so for example "  " shows no link and no buttons.
        val url = chat.value?.inviteLink ?: ""
        if (url.isNotBlank()) {
            Text(url, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // CopyInviteLinkAction runs during composition, and its result is used as the
                // click handler. It receives scope and snack as well as the url, so any snackbar
                // it shows comes through the caller's host.
                OutlinedButton(onClick = CopyInviteLinkAction(context, url, scope, snack)) {
                    Text("\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c")
                }
                // A plain-text share of the link.
                OutlinedButton(onClick = GroupInfoShareInviteAction(context, url)) {
                    Text("\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f")
                }
            }
        } else if (canAdmin) {
            Text(
                "\u0421\u043e\u0437\u0434\u0430\u0439\u0442\u0435 \u043f\u0440\u0438\u0433\u043b\u0430\u0441\u0438\u0442\u0435\u043b\u044c\u043d\u0443\u044e \u0441\u0441\u044b\u043b\u043a\u0443 \u043d\u0438\u0436\u0435 \u2014 \u043f\u043e\u0434\u043f\u0438\u0441\u0447\u0438\u043a\u0438 \u0441\u043c\u043e\u0433\u0443\u0442 \u0432\u0441\u0442\u0443\u043f\u0438\u0442\u044c \u0441\u0430\u043c\u0438.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp
            )
        }
        // The admin controls appear whether or not a link exists. This lets an admin set the
        // address or request a new link even when the link is blank.
        if (canAdmin) {
            Spacer(Modifier.height(12.dp))
            // The leading "@" is drawn as an icon only, so it is not part of channelSlug and is
            // not passed to setChannelSlug.
            OutlinedTextField(
                channelSlug.value,
                { channelSlug.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("\u0410\u0434\u0440\u0435\u0441 \u043a\u0430\u043d\u0430\u043b\u0430") },
                leadingIcon = { Text("@", style = MaterialTheme.typography.bodyLarge) },
                supportingText = {
                    Text("\u041a\u043e\u0440\u043e\u0442\u043a\u043e\u0435 \u0438\u043c\u044f \u0434\u043b\u044f \u043f\u0443\u0431\u043b\u0438\u0447\u043d\u043e\u0439 \u0441\u0441\u044b\u043b\u043a\u0438")
                },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            // The slug is sent as typed. An empty value is passed through and not checked here.
            Button(
                onClick = { vm.setChannelSlug(chatId, channelSlug.value) },
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = brandAccent)
            ) { Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c") }
            Spacer(Modifier.height(8.dp))
            // This button only sets showRotateInviteConfirm. The invite text above changes only
            // once chat emits a new inviteLink.
            OutlinedButton(onClick = { showRotateInviteConfirm.value = true }, Modifier.fillMaxWidth()) {
                Text("\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0443")
            }
        }
    }
}
