/*
 * Draws the small marks for support and official accounts: a round, cropped logo avatar, a
 * standalone verified icon, and a rounded pill that pairs the same icon with a short label. The
 * icon and the pill both use brandAccent, so the colour matches wherever they sit side by side.
 * Callers must give the avatar a size, while the star defaults to 16.dp.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.R
import com.wellalix.app.ui.theme.brandAccent

@Composable
fun SupportAvatar(size: Dp, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first. Then size, clip and background run in that order, so
    // the background colour is painted only inside the circle. Crop fills the whole square, so the
    // circle has no empty edges.
    Image(
        painter = painterResource(R.drawable.logo_qchat),
        contentDescription = "Qchat - поддержка",
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFF0E1621)),
        contentScale = ContentScale.Crop
    )
}

@Composable
fun OfficialVerifiedStar(modifier: Modifier = Modifier, size: Dp = 16.dp) {
    // The icon has its own content description because it can stand alone.
    Icon(
        Icons.Default.Verified,
        contentDescription = "Официальный аккаунт",
        modifier = modifier.size(size),
        tint = brandAccent
    )
}

@Composable
fun OfficialSupportBadge(
    modifier: Modifier = Modifier,
    label: String = "Официально"
) {
    // The background is set before the padding, so the tinted rounded fill also covers the
    // padding. The fill is brandAccent at 0.18 alpha, which keeps the full-strength accent label
    // readable on top of it.
    Row(
        modifier = modifier
            .background(brandAccent.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The description is null because the Text next to it already names the badge.
        Icon(
            Icons.Default.Verified,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = brandAccent
        )
        Text(
            label,
            modifier = Modifier.padding(start = 3.dp),
            color = brandAccent,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
