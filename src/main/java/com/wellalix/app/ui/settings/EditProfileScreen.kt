/*
 * Edits the signed-in user's profile. Each field is a remembered MutableState, filled once from
 * the first non-null user. The same state holders go to SaveProfileAction, which runs when the
 * save button is tapped. Two image pickers send the chosen file at once, as a multipart part built
 * by imagePart, to the avatar or cover upload. The saved and error states drive the status lines,
 * and any field edit clears saved. The emoji picker shows one row of packs and one row of the
 * active pack's stickers.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.ui.components.ProfileMusicBar
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.auth.AuthViewModel
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Profile editor (settings route and the PROFILE tab, where [embedded] hides the back arrow).
 * Fields start from the signed-in user; "Сохранить" runs [SaveProfileAction]; the avatar and the
 * cover upload at once when picked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    embedded: Boolean = false,
    isTabVisible: Boolean = true,
    onOpenCosmetics: () -> Unit = {},
    settingsViewModel: SettingsViewModel = hiltViewModel(),
) {
    // The user may be null; the fill effect below returns early until a user arrives.
    val user by authViewModel.currentUser.collectAsState()
    val emojiPacks by settingsViewModel.stickerPacks.collectAsState()
    val showEmojiPicker = remember { mutableStateOf(false) }
    val selectedEmojiPackId = remember { mutableStateOf("") }
    val context = LocalContext.current
    val displayName = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val statusText = remember { mutableStateOf("") }
    val statusEmojiUrl = remember { mutableStateOf<String?>(null) }
    val phone = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf("") }
    val profileCoverUrl = remember { mutableStateOf<String?>(null) }
    val coverUploading = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val saved = remember { mutableStateOf(false) }
    // Filled once, when the user is first known, so typing is not overwritten by later emissions.
    val filled = remember { mutableStateOf(false) }
    // Restarts on each new user value. The cover URL is copied before the filled check, so a cover
    // change made elsewhere, or a reset, still shows up after the first fill. Text fields are
    // copied only on the first fill.
    LaunchedEffect(user) {
        val u = user ?: return@LaunchedEffect
        profileCoverUrl.value = u.profileCoverUrl
        if (filled.value) return@LaunchedEffect
        filled.value = true
        displayName.value = u.displayName
        username.value = u.username.orEmpty()
        bio.value = u.bio.orEmpty()
        statusText.value = u.statusText.orEmpty()
        statusEmojiUrl.value = u.statusEmojiUrl
        phone.value = u.phone.orEmpty()
        avatarUrl.value = u.avatarUrl.orEmpty()
    }
    // Built on each recomposition. It receives the MutableState holders themselves, not their
    // current values.
    val save = SaveProfileAction(
        displayName, username, bio, statusText, statusEmojiUrl, phone, avatarUrl, saving, error, authViewModel, saved,
    )
    // A null uri, such as from a cancelled picker, does nothing. An avatar upload sets only error
    // on failure: it neither marks saved nor blocks the button.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { u ->
            authViewModel.uploadAvatar(imagePart(context, u)) { ok, msg -> if (!ok) error.value = msg.orEmpty() }
        }
    }
    // coverUploading disables the cover button until the callback clears it. On success, saved is
    // set so "Сохранено" appears.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { u ->
            coverUploading.value = true
            authViewModel.uploadProfileCover(imagePart(context, u)) { ok, msg ->
                coverUploading.value = false
                if (ok) saved.value = true else error.value = msg.orEmpty()
            }
        }
    }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Профиль") },
            navigationIcon = {
                if (!embedded) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            },
            actions = { TextButton(onClick = onOpenCosmetics) { Text("Оформление") } },
        )
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            TextButton(onClick = { pickAvatar.launch("image/*") }) { Text("Сменить аватар") }
            // The five text fields share one layout. Any edit clears saved, so "Сохранено"
            // disappears once the form differs from what was saved.
            listOf("Имя" to displayName, "Username" to username, "О себе" to bio, "Статус" to statusText, "Телефон" to phone)
                .forEach { (label, state) ->
                    OutlinedTextField(
                        value = state.value,
                        onValueChange = { state.value = it; saved.value = false },
                        label = { Text(label) },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    )
                }
            // The status emoji: a tap opens the emoji packs, a picked one goes into statusEmojiUrl.
            Column(Modifier.clickable(onClick = ToggleEmojiPickerAction(showEmojiPicker, emojiPacks, settingsViewModel))) {
                EmojiStatusContent(statusEmojiUrl, error, saved)
            }
            // The sticker rows are composed only while the picker is open.
            if (showEmojiPicker.value) {
                // Uses the pack whose id matches the selection. If the selected id is not in the
                // list, the first pack is used. With no packs it is null, and the sticker row then
                // gets an empty list.
                val activeEmojiPack = emojiPacks.firstOrNull { it.id == selectedEmojiPackId.value } ?: emojiPacks.firstOrNull()
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = EmojiPackRowContent(emojiPacks, activeEmojiPack, selectedEmojiPackId))
                LazyRow(
                    Modifier.padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    content = EmojiStickerLazyContent(activeEmojiPack?.stickers.orEmpty(), statusEmojiUrl, showEmojiPicker, error, saved),
                )
            }
            // My profile song: upload, play, seek, delete.
            user?.id?.let { ProfileMusicBar(userId = it, editable = true, modifier = Modifier.padding(vertical = 8.dp)) }
            // The label has weight 1f, so it takes the width left over by the buttons.
            Row {
                Text("Обложка", Modifier.weight(1f).padding(top = 12.dp))
                // Disabled while a cover upload is running, so a second pick cannot overlap the
                // first.
                OutlinedButton(onClick = pickCoverAction(pickCover), enabled = !coverUploading.value, content = coverButtonContent(coverUploading))
                // "Сбросить" appears only when a non-blank cover URL is held.
                if (!profileCoverUrl.value.isNullOrBlank()) {
                    TextButton(onClick = clearProfileCoverAction(authViewModel, profileCoverUrl, coverUploading, error, saved)) { Text("Сбросить") }
                }
            }
            // Shows the latest error from saving or from either upload.
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            if (saved.value) Text("Сохранено")
            // error is cleared before save() runs, so only a message from this attempt can show.
            // The button stays disabled while saving is true.
            Button(onClick = { error.value = ""; save() }, enabled = !saving.value, modifier = Modifier.fillMaxWidth()) {
                Text("Сохранить")
            }
        }
    }
}

/** The picked image as the multipart "file" field the upload endpoints take. */
private fun imagePart(context: Context, uri: Uri): MultipartBody.Part {
    // Falls back to "image/jpeg" when the content resolver reports no type.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    // Reads the whole image into memory. If the stream cannot be opened, the body is an empty byte
    // array.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
    // The form field name is "file" and the file name is always "image", whatever the source.
    return MultipartBody.Part.createFormData("file", "image", bytes.toRequestBody(mime.toMediaTypeOrNull()))
}
