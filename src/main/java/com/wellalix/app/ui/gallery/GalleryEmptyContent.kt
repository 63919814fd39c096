/*
 * Draws the placeholder item for a profile gallery with no photos. The dto's canManage flag
 * chooses the title and hint texts and decides whether an add-photo button appears. That button
 * hands the given launcher to ProfileGalleryPickAction to start picking an image.
 */
package com.wellalix.app.ui.gallery

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.ProfileGalleryDto

private class GalleryEmptyContent(
    private val dto: ProfileGalleryDto,
    private val pickImage: ManagedActivityResultLauncher<String, Uri?>,
) {

    /**
     * Being a member extension on LazyItemScope, this runs only where both this object and a lazy
     * item scope are receivers.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            Modifier.fillMaxWidth().padding(48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (dto.canManage) "Пока пусто" else "Нет фото",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (dto.canManage) "Добавьте фото — другие смогут лайкать и комментировать" else "Пользователь ещё ничего не опубликовал",
                color = MaterialTheme.colorScheme.secondary,
            )
            // The extra gap and button exist only for managers, so viewers see just the two texts.
            if (dto.canManage) {
                Spacer(Modifier.height(16.dp))
                // The first positional argument is onClick, so the pick action must be a
                // no-argument callback.
                Button(
                    ProfileGalleryPickAction(pickImage),
                ) { Text("Добавить фото") }
            }
        }
    }
}
