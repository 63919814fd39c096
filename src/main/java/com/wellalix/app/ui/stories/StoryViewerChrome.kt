package com.wellalix.app.ui.stories

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.wellalix.app.ui.components.BrandChromeIcon
import com.wellalix.app.ui.components.BrandChromeIcons
import com.wellalix.app.ui.theme.brandAccent

// Shared composable lambdas used by the story viewer screen.
object StoryViewerChrome {

    // "Back" label of a text button
    internal var backLabel: @Composable RowScope.() -> Unit = {
        Text("\u041d\u0430\u0437\u0430\u0434", color = Color.White)
    }

    // Back arrow icon
    internal var backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "\u041d\u0430\u0437\u0430\u0434",
            tint = Color.White
        )
    }

    // Delete icon
    internal var deleteIcon: @Composable () -> Unit = {
        BrandChromeIcon(
            BrandChromeIcons.Trash,
            contentDescription = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
            tint = Color.White.copy(alpha = 0.85f),
            size = 22.dp
        )
    }

    // Comments icon
    internal var commentsIcon: @Composable () -> Unit = {
        BrandChromeIcon(
            BrandChromeIcons.Comment,
            contentDescription = "\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438"
        )
    }

    // Placeholder of the comment input
    internal var commentPlaceholder: @Composable () -> Unit = {
        Text(
            "\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439\u2026",
            color = Color.White.copy(alpha = 0.45f)
        )
    }

    // Send icon
    internal var sendIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            tint = brandAccent
        )
    }

    // "Close" label of a text button
    internal var closeLabel: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", color = brandAccent)
    }

    // Shown while the story image is loading
    internal var imageLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(36.dp),
            color = Color.White,
            strokeWidth = 3.dp
        )
    }

    // Shown when the story image failed to load
    internal var imageError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Text(
            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0444\u043e\u0442\u043e",
            color = Color.White.copy(alpha = 0.7f)
        )
    }
}
