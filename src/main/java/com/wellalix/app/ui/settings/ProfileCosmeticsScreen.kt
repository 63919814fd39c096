/*
 * Edits the look of the signed-in user's profile: card layout, profile theme, name colour, avatar
 * frame and name plate, plus the showcase blocks. Every field lives in a remembered MutableState.
 * These are filled once from AuthViewModel.currentUser and then passed by reference to helpers
 * such as flushCosmetics, CosmeticPackSelectHandler, BuyFrameAction and ProfileSwatchSelected,
 * which change them and save through AuthViewModel. The saving, saved and error flags are shared
 * by all these helpers and drive the status text under the shop. Owned packs and the stars balance
 * come from a separate shop request and decide which packs still show a price.
 */
package com.wellalix.app.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.wellalix.app.ui.components.ProfileShowcaseEditor
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.theme.ProfileStyle

/** Profile card layouts the picker offers, as (id, label). */
private val PROFILE_LAYOUTS = listOf("qubi" to "Qubi", "qubi20" to "Qubi 2.0 · обложка", "glass" to "Glass")

/**
 * Saves the profile fields with the current cosmetics (PUT profile-style, then PUT users/me).
 * With [report] false (leaving the screen) the outcome is not shown.
 */
internal fun flushCosmetics(
    authViewModel: AuthViewModel,
    cosmeticsTouched: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
    displayName: MutableState<String>,
    username: MutableState<String>,
    bio: MutableState<String>,
    statusText: MutableState<String>,
    phone: MutableState<String>,
    avatarUrl: MutableState<String>,
    statusEmojiUrl: MutableState<String>,
    nameColor: MutableState<String>,
    avatarFrame: MutableState<String>,
    namePlate: MutableState<String>,
    profileLayout: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") context: Context,
    saved: MutableState<Boolean>,
    report: Boolean = true,
) {
    // The flag is cleared before the request starts, so a later flush does not send these values
    // again unless something marks them as touched.
    cosmeticsTouched.value = false
    // With report false, neither the saving flag nor the callback below touches the UI state, so a
    // flush made while leaving changes nothing on screen.
    if (report) saving.value = true
    authViewModel.updateProfile(
        displayName.value.trim(), username.value.trim(), bio.value.trim(), statusText.value.trim(), phone.value.trim(),
        avatarUrl.value, statusEmojiUrl.value, nameColor.value, avatarFrame.value, namePlate.value, profileLayout.value,
    ) { ok, msg ->
        if (report) {
            // On success only saved is set; on failure a null message becomes "", and the error
            // line at the bottom is hidden for a blank message.
            saving.value = false
            if (ok) saved.value = true else error.value = msg.orEmpty()
        }
    }
}

/** Picks the profile card layout [id] and saves it on its own (PUT profile-style). */
internal fun applyProfileLayoutChoice(
    authViewModel: AuthViewModel,
    profileLayout: MutableState<String>,
    layoutTouched: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    error: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") context: Context,
    @Suppress("UNUSED_PARAMETER") user: State<UserDto?>,
    id: String,
) {
    // The new id is shown at once, before the server answers, and it is not rolled back if the
    // request fails.
    profileLayout.value = id
    // The flag stays true while the request is in flight, and the callback clears it whether the
    // request succeeded or failed.
    layoutTouched.value = true
    // Stale "saved" and error text are cleared first, so only the result of this pick is shown.
    saved.value = false
    error.value = ""
    authViewModel.updateProfileLayout(id) { ok, msg ->
        layoutTouched.value = false
        if (ok) saved.value = true else error.value = msg.orEmpty()
    }
}

/**
 * Profile look: card layout, profile theme, name colour and the frame/plate shop (free packs and
 * packs bought with stars). Every pick is saved at once; what is still unsaved is flushed on leaving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileCosmeticsScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    embedded: Boolean = false,
    showcaseEditorViewModel: ProfileShowcaseEditorViewModel = hiltViewModel(),
) {
    // Read as State, so the LaunchedEffect below restarts each time the user object changes.
    val user = authViewModel.currentUser.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is a small factory for string states. Each call sits inside remember, so each field
    // keeps its own state across recompositions.
    val s = { v: String -> mutableStateOf(v) }
    val displayName = remember { s("") }
    val username = remember { s("") }
    val bio = remember { s("") }
    val statusText = remember { s("") }
    val phone = remember { s("") }
    val avatarUrl = remember { s("") }
    val statusEmojiUrl = remember { s("") }
    val nameColor = remember { s("") }
    val avatarFrame = remember { s("") }
    val namePlate = remember { s("") }
    val profileLayout = remember { s("") }
    val profileTheme = remember { s("") }
    val error = remember { s("") }
    // Holds "free" or "star", the two ids of the shop-mode chips.
    val cosmeticShopMode = remember { s("free") }
    val saved = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val cosmeticsTouched = remember { mutableStateOf(false) }
    val layoutTouched = remember { mutableStateOf(false) }
    val buyingFrame = remember { mutableStateOf(false) }
    val discordOwned = remember { mutableStateOf(emptySet<String>()) }
    val discordBalance = remember { mutableStateOf(0) }
    val pendingBuyPack = remember { mutableStateOf<ProfileStyle.StylePack?>(null) }
    // Set once the fields have been copied from the user, so later user updates do not overwrite
    // edits.
    val filled = remember { mutableStateOf(false) }
    // The showcase block whose photo is being picked.
    val showcasePhotoBlock = remember { mutableStateOf(-1) }
    // GetContent hands back null when the picker is cancelled, and then nothing is uploaded. The
    // block index is read when the result arrives.
    val pickShowcasePhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) showcaseEditorViewModel.uploadPhoto(context, uri, showcasePhotoBlock.value)
    }
    // Does nothing while there is no user. After the first fill, the filled guard makes every
    // rerun return early.
    LaunchedEffect(user.value) {
        val u = user.value ?: return@LaunchedEffect
        if (filled.value) return@LaunchedEffect
        filled.value = true
        displayName.value = u.displayName
        username.value = u.username.orEmpty()
        bio.value = u.bio.orEmpty()
        statusText.value = u.statusText.orEmpty()
        phone.value = u.phone.orEmpty()
        avatarUrl.value = u.avatarUrl.orEmpty()
        statusEmojiUrl.value = u.statusEmojiUrl.orEmpty()
        nameColor.value = u.nameColor.orEmpty()
        avatarFrame.value = u.avatarFrame.orEmpty()
        namePlate.value = u.namePlate.orEmpty()
        profileLayout.value = u.profileLayout.orEmpty()
        profileTheme.value = u.profileTheme.orEmpty()
    }
    // Owned frames and the stars balance decide which paid packs still have to be bought.
    LaunchedEffect(Unit) {
        // If the shop request throws, the owned set stays empty and the balance stays 0, so every
        // paid pack keeps its price.
        runCatching { showcaseEditorViewModel.api.cosmeticShop() }.onSuccess { shop ->
            discordOwned.value = shop.owned.map { it.trim().lowercase() }.toSet()
            discordBalance.value = shop.balance
        }
    }
    // Keyed on Unit, so the effect starts once per entry into composition.
    // ProfileCosmeticsDisposeEffect must return the DisposableEffectResult whose dispose step runs
    // when the screen leaves.
    DisposableEffect(Unit) {
        ProfileCosmeticsDisposeEffect(
            cosmeticsTouched, authViewModel, saving, error, displayName, username, bio, statusText, phone, avatarUrl,
            statusEmojiUrl, nameColor, avatarFrame, namePlate, profileLayout, context, saved,
        )
    }
    // Rebuilt on every recomposition and called with the tapped pack from each shop row.
    val selectPack = CosmeticPackSelectHandler(
        discordOwned, pendingBuyPack, avatarFrame, namePlate, cosmeticsTouched, error, saved, authViewModel, saving,
        displayName, username, bio, statusText, phone, avatarUrl, statusEmojiUrl, nameColor, profileLayout, context,
    )
    // The confirm dialog is shown only while a pack is pending; dismissing it or tapping Cancel
    // clears the pack and closes the dialog.
    pendingBuyPack.value?.let { pack ->
        AlertDialog(
            onDismissRequest = { pendingBuyPack.value = null },
            title = { Text("Купить «${pack.label}»?") },
            text = { Text("${pack.starsCost} ★ · баланс ${discordBalance.value} ★") },
            confirmButton = {
                TextButton(
                    onClick = BuyFrameAction(
                        pack, scope, buyingFrame, showcaseEditorViewModel, error, discordOwned, discordBalance, avatarFrame,
                        namePlate, cosmeticsTouched, saved, authViewModel, saving, displayName, username, bio, statusText,
                        phone, avatarUrl, statusEmojiUrl, nameColor, profileLayout, context, pendingBuyPack,
                    ),
                    enabled = !buyingFrame.value,
                ) { Text(if (buyingFrame.value) "…" else "Купить") }
            },
            dismissButton = { TextButton(onClick = { pendingBuyPack.value = null }) { Text("Отмена") } },
        )
    }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Оформление профиля") },
            navigationIcon = {
                if (!embedded) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
            },
        )
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            // profileLayoutChoiceAction returns a function, and the trailing () calls it right
            // away for the chosen id.
            Heading("Карточка")
            Chips(PROFILE_LAYOUTS, profileLayout.value) { id ->
                profileLayoutChoiceAction(id, authViewModel, profileLayout, layoutTouched, saved, error, context, user)()
            }
            Heading("Тема профиля")
            // The theme chips reuse the name colour list. The theme is saved on its own through
            // updateProfileTheme and is not among the values flushCosmetics sends.
            Chips(ProfileStyle.nameColors.map { it.id to it.label }, profileTheme.value) { id ->
                profileTheme.value = id
                saved.value = false
                error.value = ""
                authViewModel.updateProfileTheme(id) { ok, msg -> if (ok) saved.value = true else error.value = msg.orEmpty() }
            }
            Heading("Цвет ника")
            // The handler object is passed directly as the onPick callback for the colour chips.
            Chips(ProfileStyle.nameColors.map { it.id to it.label }, nameColor.value, ProfileSwatchSelected(
                nameColor, cosmeticsTouched, error, saved, authViewModel, saving, displayName, username, bio, statusText,
                phone, avatarUrl, statusEmojiUrl, avatarFrame, namePlate, profileLayout, context,
            ))
            Heading("Рамки и плашки")
            // Switching modes only changes which categories are listed; nothing is saved.
            Chips(listOf("free" to "Бесплатные", "star" to "★ За звёзды"), cosmeticShopMode.value) { id ->
                ProfileShopModeSelect(id, cosmeticShopMode)()
            }
            Text("Баланс: ${discordBalance.value} ★", color = MaterialTheme.colorScheme.secondary)
            // Any mode other than "star" falls back to the free categories.
            val categories = if (cosmeticShopMode.value == "star") ProfileStyle.premiumCategories else ProfileStyle.freeCategories
            categories.forEach { category ->
                Text(category.label, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                // Packs with an empty id are left out of the list.
                ProfileStyle.stylePacks(category.id).filter { it.id.isNotEmpty() }.forEach { pack ->
                    val on = ProfileStyle.isPackSelected(pack, avatarFrame.value, namePlate.value)
                    // The price is shown only for paid packs not yet owned. For example, a paid
                    // pack with frameId "Neon" and owned {"neon"} shows no price.
                    val price = if (pack.paid && pack.frameId.lowercase() !in discordOwned.value) " · ${pack.starsCost} ★" else ""
                    Text(
                        (if (on) "✓ " else "") + pack.label + price,
                        Modifier.fillMaxWidth().clickable { selectPack(pack) }.padding(vertical = 6.dp),
                    )
                }
            }
            TextButton(onClick = ProfileResetCosmetics(
                avatarFrame, namePlate, cosmeticsTouched, error, saved, authViewModel, saving, displayName, username, bio,
                statusText, phone, avatarUrl, statusEmojiUrl, nameColor, profileLayout, context,
            )) { Text("Сбросить рамку и плашку") }
            // A blank error is not drawn, so storing "" hides the line.
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // "Saved" is hidden while a save is still running, even if an earlier save set the
            // flag.
            if (saved.value && !saving.value) Text("Сохранено")
            // My showcase: up to three text, link or photo blocks on my profile.
            Heading("Витрина")
            // The block index is stored before the picker opens, so the result callback uploads
            // into the block that asked for the photo.
            ProfileShowcaseEditor(showcaseEditorViewModel, onRequestPhoto = { index ->
                showcasePhotoBlock.value = index
                pickShowcasePhoto.launch("image/*")
            })
        }
    }
}

/**
 * A bold caption with fixed top and bottom spacing that separates the sections of the column.
 */
@Composable
private fun Heading(text: String) {
    Text(text, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

/** One chip per (id, label); the chip whose id is [selected] is shown selected. */
@Composable
private fun Chips(items: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    // The row scrolls sideways, so long chip lists stay on one line.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Exactly the chips whose id equals selected are shown selected. With selected "", none
        // are selected unless an item's id is also "".
        items.forEach { (id, label) -> FilterChip(selected = id == selected, onClick = { onPick(id) }, label = { Text(label) }) }
    }
}
