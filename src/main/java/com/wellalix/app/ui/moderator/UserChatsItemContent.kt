/*
 * Renders one moderator card for a user inside a lazy list, reading profile, balance, activity and
 * sanction fields from a JSON summary object. All state is hoisted: the caller passes MutableState
 * holders for the summary, the loading and error flags, the sanction sheet choice and the QPay and
 * Stars dialogs, and this composable reads or writes them through delegated properties. Two
 * actions call the API directly in the given coroutine scope, toggling entertainment access and
 * clearing a sanction. On success they patch the summary in place, so the card recomposes without
 * a reload. The other buttons only set state values, and failures appear as long toasts carrying
 * the exception message.
 */
package com.wellalix.app.ui.moderator

import android.content.Context
import android.widget.Toast
import com.wellalix.app.data.model.ModEntertainmentRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.util.QchatTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.Locale

/** Карточка пользователя в списке его чатов: профиль, балансы, санкции и действия модератора. */
@Composable
internal fun LazyItemScope.UserChatsItemContent(
    summaryState: MutableState<JsonObject?>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    userLabel: String,
    userId: Long,
    sanctionSheetState: MutableState<String?>,
    scope: CoroutineScope,
    api: QchatApi,
    context: Context,
    qpayDeltaState: MutableState<String>,
    qpayOpenState: MutableState<Boolean>,
    starsDeltaState: MutableState<String>,
    starsOpenState: MutableState<Boolean>,
) {
    // cardSummary, sanctionSheet and the four dialog properties are var because the click handlers
    // write back through them; loading and error are only read here, so they use val delegation.
    var cardSummary by summaryState
    val loading by loadingState
    val error by errorState
    var sanctionSheet by sanctionSheetState
    var qpayDelta by qpayDeltaState
    var qpayOpen by qpayOpenState
    var starsDelta by starsDeltaState
    var starsOpen by starsOpenState

    // A local copy lets the compiler treat the summary as non-null below. The click handlers build
    // their updated objects from the state's current value instead.
    val summary = cardSummary
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            .padding(14.dp),
    ) {
        // With no summary the card shows a single status line. Loading takes priority over an
        // error, and a null error falls back to a fixed placeholder; for example, loading false
        // with error null shows "Нет данных карточки".
        if (summary == null) {
            Text(
                when {
                    loading -> "Загрузка карточки…"
                    else -> error ?: "Нет данных карточки"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // A blank display name falls back to the label supplied by the caller, and the avatar
            // name below uses the same fallback.
            val display = summary.str("displayName").ifBlank { userLabel }
            // The username is shown with exactly one leading @ whatever its stored form, so
            // "alice" and "@alice" both become "@alice". A blank username maps to null and is
            // dropped by listOfNotNull, leaving just "id 42" for user 42.
            val profile = listOfNotNull(
                summary.str("username").ifBlank { null }?.let { "@${it.removePrefix("@")}" },
                "id $userId",
            ).joinToString(" · ")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(
                    name = summary.str("displayName").ifBlank { userLabel },
                    size = 56.dp,
                    avatarUrl = summary.str("avatarUrl").ifBlank { null },
                )
                Column(Modifier.padding(start = 12.dp)) {
                    Text(display, fontWeight = FontWeight.SemiBold)
                    Text(
                        profile,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The email line is left out entirely when blank rather than rendered as an
                    // empty row.
                    summary.str("email").takeIf { it.isNotBlank() }?.let { email ->
                        Text(email, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            val entertainmentUnlocked = summary.bool("entertainmentUnlocked")
            // Collects whichever referrer fields are present, skipping blank names and ids that
            // are not positive, and joins them with " · ". Example: name "Ann", no username and id
            // 7 give "Ann · id 7". If nothing remains the string is empty and the detail list
            // prints "Реферал: —".
            val invitedBy = buildList {
                summary.str("invitedByDisplayName").ifBlank { null }?.let { add(it) }
                summary.str("invitedByUsername").ifBlank { null }?.let { add("@${it.removePrefix("@")}") }
                summary.longNum("invitedByUserId").takeIf { it > 0 }?.let { add("id $it") }
            }.joinToString(" · ")
            // A missing key shows a dash. Otherwise the value is first parsed from its string form
            // and only then read as a number, so both "12.5" and 12.5 render as "12.50 USDT".
            // Locale.US keeps the decimal separator a dot whatever the device locale.
            val qpayLabel = if (summary["qpayBalanceUsdt"] == null) {
                "—"
            } else {
                "%.2f USDT".format(
                    Locale.US,
                    summary.str("qpayBalanceUsdt").toDoubleOrNull() ?: summary.num("qpayBalanceUsdt").toDouble(),
                )
            }
            Text(
                "★ Баланс: ${summary.num("starsBalance")}",
                color = Color(0xFFFBBF24),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
            // Each entry becomes its own small label line, in this fixed order. An online user
            // shows "в сети" in place of a last-seen time.
            listOf(
                "Рег. ${QchatTime.formatSession(summary.str("createdAt"))}",
                if (summary.bool("isOnline")) "в сети" else "был(а) ${QchatTime.formatSession(summary.str("lastSeen"))}",
                "Чатов: ${summary.num("chatCount")}",
                "Сообщ. 7д/30д: ${summary.num("messages7d")}/${summary.num("messages30d")}",
                if (entertainmentUnlocked) "Развлечения: открыты" else "Развлечения: закрыты",
                if (invitedBy.isNotBlank()) "Реферал: $invitedBy" else "Реферал: —",
                "QPay: $qpayLabel",
            ).forEach { line ->
                Text(
                    line,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Spacer(Modifier.height(8.dp))
            val sanction = summary.obj("sanction")
            // A sanction object counts as active only when its type is non-blank. The same test
            // gates the clear button below, so the red sanction line and that button appear
            // together.
            if (sanction != null && sanction.str("type").isNotBlank()) {
                // Any type other than "mute" is labelled as a ban, and the reason is appended
                // after " · " only when it is non-blank.
                val kind = if (sanction.str("type") == "mute") "Мут" else "Бан"
                Text(
                    "$kind до ${QchatTime.formatSession(sanction.str("until"))}" +
                        sanction.str("reason").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Medium,
                )
            } else {
                Text("Активных санкций нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These two buttons only write a sanction kind, "mute" or "ban_chat", into the
                    // shared sheet state; no request is sent from this composable for them.
                    Button(
                        onClick = { sanctionSheet = "mute" },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2AABE0)),
                    ) { Text("Мут") }
                    Button(
                        onClick = { sanctionSheet = "ban_chat" },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE07A2A)),
                    ) { Text("Бан чата") }
                }
                // Requests the opposite of the entertainment flag read during this composition, so
                // each tap flips the current server value shown on the card.
                Button(
                    onClick = {
                        scope.launch {
                            runCatching {
                                api.moderatorSetEntertainment(userId, ModEntertainmentRequest(!entertainmentUnlocked))
                            }.onSuccess {
                                // The summary is patched from the state's current value rather
                                // than the captured local, so a summary that became null stays
                                // null. The new flag recomposes the detail line and this button's
                                // caption.
                                cardSummary = cardSummary?.let { JsonObject(it + ("entertainmentUnlocked" to JsonPrimitive(!entertainmentUnlocked))) }
                            }.onFailure { e ->
                                Toast.makeText(context, "QCHAT: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF22C55E),
                        contentColor = Color(0xFF04140C),
                    ),
                ) { Text(if (entertainmentUnlocked) "Закрыть развлечения" else "Открыть развлечения") }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clearing the delta before opening means each dialog starts with an empty
                    // amount instead of the previous input; the Stars button follows the same
                    // order.
                    Button(
                        onClick = {
                            qpayDelta = ""
                            qpayOpen = true
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF22C55E),
                            contentColor = Color(0xFF04140C),
                        ),
                    ) { Text("QPay") }
                    Button(
                        onClick = {
                            starsDelta = ""
                            starsOpen = true
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF22C55E),
                            contentColor = Color(0xFF04140C),
                        ),
                    ) { Text("★ Stars") }
                }
                if (sanction != null && sanction.str("type").isNotBlank()) {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                runCatching {
                                    // The success toast and the removal of the sanction key run
                                    // only if this call returns without throwing. Any exception
                                    // skips both and reaches onFailure.
                                    api.moderatorClearSanction(userId)
                                    Toast.makeText(context, "QCHAT: мут снят", Toast.LENGTH_SHORT).show()
                                    // Removing the key makes sanction null on the next
                                    // composition, which hides this button and shows "Активных
                                    // санкций нет" instead.
                                    cardSummary = cardSummary?.let { JsonObject(it - "sanction") }
                                }.onFailure { e ->
                                    Toast.makeText(context, "QCHAT: ${e.message}", Toast.LENGTH_LONG).show()
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Снять санкцию (мут)") }
                }
            }
        }
    }
}
