/*
 * Shows a card previewing up to three photos from one user's gallery, loaded from the API whenever
 * userId changes. ProfileGalleryPreview fetches the gallery and picks one of four states (loading,
 * closed, empty, photos). PreviewPhotoRow lays out the chosen photos according to their count, and
 * PreviewTile draws each photo with its like and comment counts. Tapping the header or the bottom
 * button calls onOpenAll, and tapping a tile passes that photo's id to onOpenPhoto.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.ProfileGalleryPhotoDto
import com.wellalix.app.ui.components.GlassPanel
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.ui.theme.brandAccent
import dagger.hilt.android.EntryPointAccessors

@Composable
fun ProfileGalleryPreview(
    userId: Long,
    onOpenAll: () -> Unit,
    onOpenPhoto: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The API object is looked up once through EntryPointAccessors on the application context and
    // kept across recompositions, so a recomposition does not repeat the lookup.
    val api = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            GalleryApiEntryPoint::class.java
        ).qchatApi()
    }
    // Both states are keyed on userId, so switching to another user resets them to null and
    // loading before the effect runs. Without the key, the previous user's photos would stay on
    // screen until the new request finished.
    var gallery by remember(userId) { mutableStateOf<ProfileGalleryDto?>(null) }
    var loading by remember(userId) { mutableStateOf(true) }

    LaunchedEffect(userId) {
        loading = true
        // runCatching turns any failure into null. After a failed request, gallery is null and
        // loading is false. canView then evaluates to true and visible to an empty list, so the
        // card shows the no-photos text.
        gallery = runCatching { api.userGallery(userId) }.getOrNull()
        loading = false
    }

    val list = gallery?.photos.orEmpty()
    // Only an explicit false hides the photos. A null gallery, or a null canView value, counts as
    // viewable.
    val canView = gallery?.canView != false
    // Caps the preview at three photos. For example, a gallery of 5 photos shows its first 3 in
    // list order, and a closed gallery shows none.
    val visible = if (canView) list.take(3) else emptyList()

    GlassPanel(modifier = modifier.fillMaxWidth(), radius = 22.dp) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenAll),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.Image, null, modifier = Modifier.size(20.dp), tint = brandAccent)
                Spacer(Modifier.width(10.dp))
                Text(
                    text = "Галерея пользователя",
                    modifier = Modifier.weight(1f),
                    color = brandAccent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // The spinner sits in the header row, so it appears alongside whichever state the
                // body below is showing.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = brandAccent,
                        strokeWidth = 2.dp
                    )
                }
            }
            when {
                // Matches only before the first result arrives. Because both states reset per
                // userId, loading is normally true only while gallery is null, and this branch
                // shows the same placeholder text as the empty case.
                loading && gallery == null -> {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Пока нет фото",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                        fontSize = 13.sp
                    )
                }
                // This check comes before the empty check, so a closed gallery shows its own
                // message rather than the no-photos text. visible is already empty in that case.
                !canView -> {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Галерея закрыта",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                        fontSize = 13.sp
                    )
                }
                visible.isEmpty() -> {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Пока нет фото",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                        fontSize = 13.sp
                    )
                }
                else -> {
                    Spacer(Modifier.height(12.dp))
                    // visible is never empty here, so PreviewPhotoRow always receives between one
                    // and three photos.
                    PreviewPhotoRow(visible, onOpenPhoto)
                    Spacer(Modifier.height(12.dp))
                    // A full-width rounded button whose tap does the same as tapping the header
                    // row: it calls onOpenAll.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(brandAccent.copy(alpha = 0.16f))
                            .border(
                                1.dp,
                                brandAccent.copy(alpha = 0.32f),
                                RoundedCornerShape(14.dp)
                            )
                            .clickable(onClick = onOpenAll)
                            .padding(vertical = 11.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "Просмотреть все",
                            color = brandAccent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PreviewPhotoRow(
    list: List<ProfileGalleryPhotoDto>,
    onOpenPhoto: (Long) -> Unit
) {
    // The layout depends on the count. One photo gets a centred 132dp tile, two photos get centred
    // 118dp tiles 8dp apart, and three photos share the row width equally.
    when (list.size) {
        1 -> {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                PreviewTile(list[0], onOpenPhoto, size = 132.dp)
            }
        }
        2 -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                list.forEach { PreviewTile(it, onOpenPhoto, size = 118.dp) }
            }
        }
        else -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With weight(1f) and aspectRatio(1f), each of the three tiles takes a third of
                // the row width minus the gaps and is as tall as it is wide. take(3) keeps the row
                // at three tiles even if a longer list is passed.
                list.take(3).forEach { photo ->
                    PreviewTile(
                        dto = photo,
                        onOpenPhoto = onOpenPhoto,
                        modifier = Modifier.weight(1f).aspectRatio(1f)
                    )
                }
            }
        }
    }
}

/**
 * Draws one square, rounded, bordered photo tile that passes the photo's id to onOpenPhoto when
 * tapped. The like and comment counts sit over the bottom of the image.
 */
@Composable
private fun PreviewTile(
    dto: ProfileGalleryPhotoDto,
    onOpenPhoto: (Long) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp? = null
) {
    val shape = RoundedCornerShape(14.dp)
    // The fixed size is applied only when size is given. Otherwise the caller's modifier, such as
    // weight with aspectRatio, sets the dimensions.
    Box(
        modifier = modifier
            .then(if (size != null) Modifier.size(size) else Modifier)
            .clip(shape)
            .border(1.dp, Color.White.copy(alpha = 0.18f), shape)
            .clickable { onOpenPhoto(dto.id) },
        contentAlignment = Alignment.TopStart
    ) {
        // The image is loaded from the URL that resolveMediaUrl builds from dto.mediaUrl.
        // ContentScale.Crop fills the whole tile and trims whatever overflows the tile's shape.
        AsyncImage(
            model = resolveMediaUrl(dto.mediaUrl),
            contentDescription = "Фото галереи",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The gradient runs from transparent at the top to 58 percent black at the bottom, giving
        // the white count text a dark backdrop over any photo.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.58f))
                    )
                )
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Counts are printed exactly as stored in the DTO, with no abbreviation of large
            // numbers.
            Text("♥ ${dto.likeCount}", color = Color.White, fontSize = 11.sp)
            Text("💬 ${dto.commentCount}", color = Color.White, fontSize = 11.sp)
        }
    }
}
