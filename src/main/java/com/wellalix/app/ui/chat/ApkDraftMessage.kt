/*
 * Turns a chat message body tagged "#apk_draft" into an ApkDraftInfo and draws it as a card with a
 * title, a changelog, a progress bar while building, and build and clear buttons.
 * ApkDraftMessageBody calls parseApkDraft on every composition and uses defaults wherever the
 * parse yields null or blank fields. The parser reads key=value tokens with regexes and keeps the
 * remaining non-header lines as the changelog. Whether the buttons appear depends on the status
 * and on whether the caller passed callbacks.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.ui.theme.brandAccent

/**
 * Returns null when the tag is missing or when the body holds a pwa_canary or apk_canary kind
 * field; otherwise every field falls back to a default, so a bare "#apk_draft" yields status
 * "idle", version empty and code 0.
 */
internal fun parseApkDraft(body: String): ApkDraftInfo? {
    val text = body.trim()
    if (!text.contains("#apk_draft")) return null
    // These are exact substring checks, so they match only with no space or with one space after
    // the colon.
    if (text.contains("\"kind\":\"pwa_canary\"") ||
        text.contains("\"kind\": \"pwa_canary\"") ||
        text.contains("\"kind\":\"apk_canary\"") ||
        text.contains("\"kind\": \"apk_canary\"")
    ) {
        return null
    }
    // Only the first status token counts; for example, "status=building" gives "building", and a
    // missing token gives "idle".
    val status = Regex("""\bstatus=([A-Za-z0-9_-]+)""").find(text)
        ?.groupValues?.getOrNull(1).orEmpty().ifBlank { "idle" }
    // The value runs to the next whitespace, so "versionName=1.2.3-beta" gives "1.2.3-beta".
    val version = Regex("""\bversionName=([^\s]+)""").find(text)
        ?.groupValues?.getOrNull(1).orEmpty()
    // A value that overflows Int makes toIntOrNull return null, which falls back to 0.
    val code = Regex("""\bversionCode=(\d+)""").find(text)
        ?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    // Values are clamped, so "progress=150" becomes 100; "progress=-5" does not match the digit
    // pattern and gives 0.
    val progress = Regex("""\bprogress=(\d+)""").find(text)
        ?.groupValues?.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 100) ?: 0
    // The value cannot contain whitespace, so underscores stand in for spaces: "linking_apk" is
    // shown as "linking apk".
    val progressLabel = Regex("""\bprogressLabel=([^\s]+)""").find(text)
        ?.groupValues?.getOrNull(1)?.replace('_', ' ').orEmpty()
    // Keeps every non-blank trimmed line that does not start with a header or status prefix or
    // with "{". Key=value tokens on unprefixed lines stay in the changelog.
    val changelog = text.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .filterNot {
            it.startsWith("📦") || it.startsWith("#apk_draft") ||
                it.startsWith("Правки") || it.startsWith("⏳") ||
                it.startsWith("❌") || it.startsWith("✅") ||
                it.startsWith("Сборка") || it.startsWith("{") ||
                it.startsWith("Полоска")
        }
        .joinToString("\n")
    return ApkDraftInfo(
        versionName = version,
        versionCode = code,
        status = status,
        changelog = changelog,
        progress = progress,
        progressLabel = progressLabel,
    )
}

/**
 * Lays out its children directly, with no container of its own, so the caller's layout stacks
 * them.
 */
@Composable
internal fun ApkDraftMessageBody(
    body: String,
    textColor: Color,
    onBuild: (() -> Unit)?,
    onClear: (() -> Unit)?,
) {
    val info = parseApkDraft(body)
    // A null parse or a blank version both show "…" in the title.
    val version = info?.versionName?.ifBlank { "…" } ?: "…"
    // The code appears in parentheses only when positive; 42 becomes " (42)", and 0 shows nothing.
    val code = info?.versionCode?.takeIf { it > 0 }?.let { " ($it)" }.orEmpty()
    // The status is compared case-insensitively, and "idle" or any unknown value takes the default
    // branches below.
    val st = info?.status?.lowercase().orEmpty()
    val building = st == "building"
    val failed = st == "failed"
    val empty = st == "empty"
    // Clamped again because a null parse gives 0 here without going through the parser.
    val pct = (info?.progress ?: 0).coerceIn(0, 100)
    val label = info?.progressLabel.orEmpty().ifBlank { "Сборка…" }
    val changelog = info?.changelog.orEmpty()
    val title = when {
        building -> "⏳ Сборка APK $version$code · $pct%"
        failed -> "❌ Сбой сборки $version$code"
        empty -> "📦 Черновик APK очищен"
        else -> "📦 Черновик APK $version$code"
    }
    Text(
        title,
        color = textColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
    // Caps the shown changelog at the first 16 non-blank lines.
    val lines = changelog.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .take(16)
        .toList()
    if (lines.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(
            lines.joinToString("\n"),
            color = textColor.copy(alpha = 0.88f),
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
    if (building) {
        Spacer(Modifier.height(12.dp))
        val track = RoundedCornerShape(999.dp)
        val fillBrush = Brush.horizontalGradient(listOf(brandAccent, Color(0xFF67E8F9)))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .clip(track)
                .background(textColor.copy(alpha = 0.12f), track),
        ) {
            // The fill width is pct/100 with a floor of 3 percent, so 0% still draws a sliver
            // (0.03) and 50% fills half the track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = pct.coerceAtLeast(3) / 100f)
                    .height(12.dp)
                    .clip(track)
                    .background(fillBrush, track),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "$pct% · $label",
            color = brandAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // At 100% or more the hint switches to the finished wording.
        Text(
            if (pct >= 100) "Готово — сейчас появится карточка canary для скачивания."
            else "Идёт сборка. На 100% можно скачать canary в этом же чате.",
            color = textColor.copy(alpha = 0.72f),
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    } else {
        // Failed drafts get the retry hint, and every other non-building status, "empty" included,
        // gets the pending-edits hint.
        Spacer(Modifier.height(8.dp))
        Text(
            when {
                failed -> "Можно нажать «Создать APK» ещё раз."
                else -> "Правки накоплены без сборки. Когда готовы — «Создать APK»."
            },
            color = textColor.copy(alpha = 0.72f),
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
    // The build button is shown only when the draft is neither building nor cleared and the caller
    // supplied onBuild.
    if (!building && !empty && onBuild != null) {
        Spacer(Modifier.height(10.dp))
        val pillShape = RoundedCornerShape(16.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(pillShape)
                .background(
                    Brush.horizontalGradient(
                        listOf(brandAccent, brandAccent.copy(alpha = 0.82f)),
                    ),
                    pillShape,
                )
                .clickable(onClick = onBuild),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Создать APK",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // The clear button follows the same status rule but depends on onClear, so either button can
    // appear alone.
    if (!building && !empty && onClear != null) {
        Spacer(Modifier.height(8.dp))
        val clearShape = RoundedCornerShape(16.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(clearShape)
                .background(textColor.copy(alpha = 0.08f), clearShape)
                .border(1.dp, textColor.copy(alpha = 0.18f), clearShape)
                .clickable(onClick = onClear),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Очистить",
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
