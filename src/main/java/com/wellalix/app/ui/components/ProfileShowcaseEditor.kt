/*
 * Renders an editor for a profile's list of showcase blocks held by the view model, and sends
 * every edit back to it. On first composition it asks the view model to load; while loading it
 * shows only a status text, then one card per block with callbacks bound to that block's index.
 * Photo picking goes out to the caller through onRequestPhoto with the index. Cards keep no block
 * data of their own: each edit builds a copy of the block and passes it up, so the view model's
 * list alone decides what is shown.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.wellalix.app.data.model.ProfileShowcaseBlockDto
import com.wellalix.app.ui.settings.ProfileShowcaseEditorViewModel
import com.wellalix.app.ui.theme.brandAccent

@Composable
fun ProfileShowcaseEditor(
    viewModel: ProfileShowcaseEditorViewModel,
    onRequestPhoto: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Delegated reads of the view model's state, so a change to any of these recomposes the
    // editor.
    val loading by viewModel.loading
    val saving by viewModel.saving
    val message by viewModel.message
    val blocks = viewModel.blocks

    // Keyed on Unit, so this runs once when the editor enters composition, not on each
    // recomposition; it runs again only if the editor leaves and re-enters composition.
    LaunchedEffect(Unit) {
        viewModel.ensureLoaded()
    }

    Column(modifier.fillMaxWidth()) {
        if (loading) {
            Text("Загрузка…", color = MaterialTheme.colorScheme.secondary)
            // Leaves the Column's content early, so no cards, add button or save button render
            // while loading is true.
            return@Column
        }

        // Each callback captures the block's position at this composition. After a removal the
        // list recomposes, so with three blocks, removing index 0 makes the former index 1 receive
        // index 0.
        blocks.forEachIndexed { index, dto ->
            ShowcaseEditCard(
                dto = dto,
                onChange = { viewModel.updateBlock(index, it) },
                onRemove = { viewModel.removeBlock(index) },
                onPickPhoto = { onRequestPhoto(index) },
                uploading = saving,
            )
            Spacer(Modifier.height(8.dp))
        }

        // Caps adding in the UI at three blocks: with three present the add button is hidden, and
        // it reappears after a removal.
        if (blocks.size < 3) {
            OutlinedButton(
                onClick = { viewModel.addBlock() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(Modifier.size(6.dp))
                Text("Добавить блок")
            }
            Spacer(Modifier.height(8.dp))
        }

        // Disabled while saving is true, so a second save cannot be started until the first clears
        // the flag.
        Button(
            onClick = { viewModel.save() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
        ) {
            Text(if (saving) "Сохранение…" else "Сохранить витрину")
        }
        // Shown only when the message is non-null.
        message?.let {
            Text(it, modifier = Modifier.padding(top = 8.dp), fontSize = 13.sp, color = brandAccent)
        }
    }
}

/**
 * One block's card. Every edit calls onChange with a copy of dto that differs in a single field,
 * so fields of other block types are kept.
 */
@Composable
private fun ShowcaseEditCard(
    dto: com.wellalix.app.data.model.ProfileShowcaseBlockDto,
    onChange: (com.wellalix.app.data.model.ProfileShowcaseBlockDto) -> Unit,
    onRemove: () -> Unit,
    onPickPhoto: () -> Unit,
    uploading: Boolean,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .padding(12.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the chips the width left after the close button, and horizontal
            // scrolling lets them overflow without pushing the button out.
            Row(
                Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A chip is selected when blockType equals its key. Clicking changes only
                // blockType, so switching from link to text and back still shows the earlier
                // linkUrl.
                listOf(
                    "text" to "Текст",
                    "link" to "Ссылка",
                    "photo" to "Фото",
                ).forEach { (type, label) ->
                    QchatChoiceChip(
                        label = label,
                        selected = dto.blockType == type,
                        onClick = { onChange(dto.copy(blockType = type)) },
                    )
                }
            }
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.Close, contentDescription = "Удалить блок")
            }
        }

        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = dto.title,
            onValueChange = { onChange(dto.copy(title = it)) },
            label = { Text("Заголовок (необязательно)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))

        // Any blockType other than "link" or "photo", including "text" or an unknown value, uses
        // the plain text field.
        when (dto.blockType) {
            "link" -> {
                OutlinedTextField(
                    value = dto.linkUrl.orEmpty(),
                    onValueChange = { onChange(dto.copy(linkUrl = it)) },
                    label = { Text("https://…") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            "photo" -> {
                // The preview appears only when mediaUrl is non-null and its resolved form is
                // neither null nor blank; otherwise only the upload button shows.
                dto.mediaUrl?.let { url ->
                    val full = resolveMediaUrl(url)
                    if (!full.isNullOrBlank()) {
                        AsyncImage(
                            model = full,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(140.dp)
                                .clip(RoundedCornerShape(12.dp)),
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
                // uploading is the editor's saving flag, so this button is also disabled during a
                // save.
                OutlinedButton(onClick = onPickPhoto, enabled = !uploading) {
                    Text(if (uploading) "Загрузка…" else "Загрузить фото")
                }
                Spacer(Modifier.height(8.dp))
                // The caption is stored in body, the same field the text block edits, so switching
                // between photo and text keeps the wording.
                OutlinedTextField(
                    value = dto.body,
                    onValueChange = { onChange(dto.copy(body = it)) },
                    label = { Text("Подпись к фото") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            else -> {
                OutlinedTextField(
                    value = dto.body,
                    onValueChange = { onChange(dto.copy(body = it)) },
                    label = { Text("Текст блока") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
