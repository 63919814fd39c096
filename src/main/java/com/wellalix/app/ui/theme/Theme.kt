/*
 * Builds the app's Compose theme by picking a Material3 color scheme and a matching set of extra
 * colors (accent, message bubbles, online dot) for a ThemeStyle and the dark or light appearance.
 * QchatTheme makes that choice, lets an optional custom accent recolor only the DEFAULT style,
 * publishes the style and extras through composition locals, and then wraps the content in
 * MaterialTheme. The outgoing-bubble fill for a custom accent comes from a parallel preset table,
 * or from a color formula when the accent is not a preset. Composables below read these values
 * through brandAccent, ThemedTextMuted and LocalQchatExtras.
 */
package com.wellalix.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import kotlin.math.min

/**
 * Extras for DEFAULT in the dark appearance. They are also what LocalQchatExtras yields when no
 * QchatTheme sits above the reader.
 */
private val DefaultDarkExtras = QchatExtraColors(
    accent = QchatBlue,
    bubbleOut = QchatBubbleOut,
    bubbleIn = QchatBubbleIn,
    online = QchatOnline,
)
/**
 * Shares accent and online color with the dark extras; only the two bubble fills change for the
 * light appearance.
 */
private val DefaultLightExtras = QchatExtraColors(
    accent = QchatBlue,
    bubbleOut = QchatBubbleOutLight,
    bubbleIn = QchatBubbleInLight,
    online = QchatOnline,
)
/**
 * QchatTheme pairs each of these extras with the color scheme of the same name. In every pair the
 * extras accent equals the scheme's primary, so brandAccent and MaterialTheme primary agree.
 */
private val QpayExtras = QchatExtraColors(
    accent = QpayGreen,
    bubbleOut = QpayBubbleOut,
    bubbleIn = QpayBubbleIn,
    online = QpayOnline,
)
private val MidnightExtras = QchatExtraColors(
    accent = MidnightAccent,
    bubbleOut = MidnightBubbleOut,
    bubbleIn = MidnightBubbleIn,
    online = MidnightOnline,
)
private val OceanExtras = QchatExtraColors(
    accent = OceanAccent,
    bubbleOut = OceanBubbleOut,
    bubbleIn = OceanBubbleIn,
    online = OceanOnline,
)
private val EmberExtras = QchatExtraColors(
    accent = EmberAccent,
    bubbleOut = EmberBubbleOut,
    bubbleIn = EmberBubbleIn,
    online = EmberOnline,
)
private val AuroraExtras = QchatExtraColors(
    accent = AuroraAccent,
    bubbleOut = AuroraBubbleOut,
    bubbleIn = AuroraBubbleIn,
    online = AuroraOnline,
)
private val NoirExtras = QchatExtraColors(
    accent = NoirAccent,
    bubbleOut = NoirBubbleOut,
    bubbleIn = NoirBubbleIn,
    online = NoirOnline,
)

/** Active theme identity. Defaults to [ThemeStyle.DEFAULT]. */
val LocalThemeStyle = staticCompositionLocalOf { ThemeStyle.DEFAULT }

/** Active extra colors (accent + bubbles). Defaults to the Default/Dark extras. */
val LocalQchatExtras = staticCompositionLocalOf { DefaultDarkExtras }

/* ─── Material3 schemes ───────────────────────────────────────────────── */

private val DarkColorScheme = darkColorScheme(
    primary = QchatBlue,
    onPrimary = Color.White,
    secondary = QchatTextSecondary,
    onSecondary = QchatBg,
    background = QchatBg,
    onBackground = QchatText,
    surface = QchatSurface,
    onSurface = QchatText,
    surfaceVariant = QchatSurfaceVariantDark,
    onSurfaceVariant = QchatTextSecondary,
    outline = QchatOutlineDark,
    outlineVariant = QchatOutlineDark.copy(alpha = 0.55f),
)

/**
 * The only light scheme; QchatTheme uses it just for DEFAULT when darkTheme is false, and unlike
 * the dark scheme it also sets container, inverse and error roles.
 */
private val LightColorScheme = lightColorScheme(
    primary = QchatBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFBFE6F8),
    onPrimaryContainer = Color(0xFF0B4A6F),
    secondary = QchatTextSecondaryOnLight,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCE3EA),
    onSecondaryContainer = QchatTextOnLight,
    tertiary = QchatBlueDark,
    onTertiary = Color.White,
    background = QchatBgLight,
    onBackground = QchatTextOnLight,
    surface = QchatSurfaceLight,
    onSurface = QchatTextOnLight,
    surfaceVariant = QchatSurfaceVariantLight,
    onSurfaceVariant = QchatTextSecondaryOnLight,
    outline = QchatOutlineLight,
    outlineVariant = Color(0xFFC5CAD1),
    inverseSurface = Color(0xFF2C2C2E),
    inverseOnSurface = Color.White,
    error = Color(0xFFDC2626),
    onError = Color.White,
)

/**
 * Fixed-palette theme schemes. Each is a dark scheme built from the theme's own
 * accent, text and surface colors.
 */
private val QpayColorScheme = darkColorScheme(
    primary = QpayGreen,
    onPrimary = Color.White,
    primaryContainer = QpayGreenDeep,
    onPrimaryContainer = QpayText,
    secondary = Color(0xFFA7F3D0),
    onSecondary = QpayBg,
    tertiary = QpayGreenBright,
    background = QpayBg,
    onBackground = QpayText,
    surface = QpaySurface,
    onSurface = QpayText,
    surfaceVariant = Color(0xFF12261C),
    onSurfaceVariant = QpayTextSecondary,
    outline = Color(0xFF166534),
)

private val MidnightColorScheme = darkColorScheme(
    primary = MidnightAccent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF312E81),
    onPrimaryContainer = MidnightText,
    secondary = MidnightTextSecondary,
    onSecondary = MidnightBg,
    tertiary = Color(0xFFC4B5FD),
    background = MidnightBg,
    onBackground = MidnightText,
    surface = MidnightSurface,
    onSurface = MidnightText,
    surfaceVariant = Color(0xFF1E2740),
    onSurfaceVariant = MidnightTextSecondary,
    outline = Color(0xFF4338CA),
)

private val OceanColorScheme = darkColorScheme(
    primary = OceanAccent,
    onPrimary = Color(0xFF083344),
    primaryContainer = Color(0xFF155E75),
    onPrimaryContainer = OceanText,
    secondary = OceanTextSecondary,
    onSecondary = OceanBg,
    tertiary = Color(0xFF5EEAD4),
    background = OceanBg,
    onBackground = OceanText,
    surface = OceanSurface,
    onSurface = OceanText,
    surfaceVariant = Color(0xFF12333C),
    onSurfaceVariant = OceanTextSecondary,
    outline = Color(0xFF0E7490),
)

private val EmberColorScheme = darkColorScheme(
    primary = EmberAccent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF9A3412),
    onPrimaryContainer = EmberText,
    secondary = EmberTextSecondary,
    onSecondary = EmberBg,
    tertiary = Color(0xFFFBBF24),
    background = EmberBg,
    onBackground = EmberText,
    surface = EmberSurface,
    onSurface = EmberText,
    surfaceVariant = Color(0xFF2A1A14),
    onSurfaceVariant = EmberTextSecondary,
    outline = Color(0xFFC2410C),
)

private val AuroraColorScheme = darkColorScheme(
    primary = AuroraAccent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF064E3B),
    onPrimaryContainer = AuroraText,
    secondary = AuroraTextSecondary,
    onSecondary = AuroraBg,
    tertiary = Color(0xFF5EEAD4),
    background = AuroraBg,
    onBackground = AuroraText,
    surface = AuroraSurface,
    onSurface = AuroraText,
    surfaceVariant = Color(0xFF123028),
    onSurfaceVariant = AuroraTextSecondary,
    outline = Color(0xFF059669),
)

private val NoirColorScheme = darkColorScheme(
    primary = NoirAccent,
    onPrimary = Color(0xFF0A0A0A),
    primaryContainer = Color(0xFF334155),
    onPrimaryContainer = NoirText,
    secondary = NoirTextSecondary,
    onSecondary = NoirBg,
    tertiary = Color(0xFFA3E635),
    background = NoirBg,
    onBackground = NoirText,
    surface = NoirSurface,
    onSurface = NoirText,
    surfaceVariant = Color(0xFF1A1A1F),
    onSurfaceVariant = NoirTextSecondary,
    outline = Color(0xFF52525B),
)

/**
 * Accent swatches offered for the custom accent. [AccentBubbleOutLight] and
 * [AccentBubbleOutDark] hold the matching outgoing-bubble fills at the same index.
 */
val AccentPresets = listOf(
    QchatBlue,
    Color(0xFF0088CC),
    QpayGreen,
    Color(0xFFE91E63),
    Color(0xFFFF9800),
    Color(0xFF9C27B0),
    Color(0xFFF44336),
    Color(0xFF00BFA5),
)

/** Outgoing-bubble fills for [AccentPresets] in the light appearance, by index. */
private val AccentBubbleOutLight = listOf(
    QchatBubbleOutLight,
    Color(0xFFD6F0FB),
    Color(0xFFDCFCE7),
    Color(0xFFFCE7F3),
    Color(0xFFFFEDD5),
    Color(0xFFEDE9FE),
    Color(0xFFFEE2E2),
    Color(0xFFCCFBF1),
)

/** Outgoing-bubble fills for [AccentPresets] in the dark appearance, by index. */
private val AccentBubbleOutDark = listOf(
    QchatBubbleOut,
    Color(0xFF1B4F6E),
    Color(0xFF14532D),
    Color(0xFF9D174D),
    Color(0xFF9A3412),
    Color(0xFF5B21B6),
    Color(0xFF7F1D1D),
    Color(0xFF115E59),
)

/** The message-bubble fill for [accent] in the requested appearance (see [AccentBubbleOutLight]). */
fun bubbleOutForAccent(accent: Color, darkTheme: Boolean): Color {
    // Color equality is exact, so an accent that differs from a preset even slightly gets index -1
    // and falls through to the formula.
    val index = AccentPresets.indexOf(accent)
    return when {
        // AccentPresets and both bubble lists hold eight entries each; a preset added to
        // AccentPresets without a matching entry in both lists makes this index go out of bounds.
        index >= 0 -> (if (darkTheme) AccentBubbleOutDark else AccentBubbleOutLight)[index]
        // Any other accent derives its bubble from the formula.
        else -> deriveBubbleOut(accent, darkTheme)
    }
}

/**
 * Derive a pastel bubble-out color from an accent.
 * Dark theme: deep muted version.
 * Light theme: the accent mixed 28% into white.
 */
private fun deriveBubbleOut(accent: Color, darkTheme: Boolean): Color {
    // Dark: scales the channels down, keeping blue a little stronger. For example, accent (1.0,
    // 0.5, 0.2) becomes (0.42, 0.21, 0.11), fully opaque; any accent alpha is dropped.
    return if (darkTheme) {
        Color(
            red = accent.red * 0.42f,
            green = accent.green * 0.42f,
            blue = accent.blue * 0.55f,
            alpha = 1f,
        )
    } else {
        // Light: each channel is c*0.28+0.72, so it stays between 0.72 and 1; min keeps it at most
        // 1. For example, accent (1.0, 0.5, 0.2) becomes (1.0, 0.86, 0.776).
        Color(
            red = min(1f, accent.red * 0.28f + 0.72f),
            green = min(1f, accent.green * 0.28f + 0.72f),
            blue = min(1f, accent.blue * 0.28f + 0.72f),
            alpha = 1f,
        )
    }
}

/** The accent color for the current theme (custom accent or preset). */
val brandAccent: Color
    /**
     * Read-only composable getter: under QchatTheme it returns the extras accent, which is the
     * custom accent when one was applied.
     */
    @Composable
    @ReadOnlyComposable
    get() = LocalQchatExtras.current.accent

/** Muted text (hints, captions) in the current theme's colours. */
val ThemedTextMuted: Color
    /**
     * Follows the active scheme, e.g. QchatTextSecondary for dark DEFAULT or the style's own
     * secondary text color for fixed styles.
     */
    @Composable
    @ReadOnlyComposable
    get() = MaterialTheme.colorScheme.onSurfaceVariant

/** True when the theme's palette is fixed and a custom accent override is ignored. */
fun ThemeStyle.locksAccent(): Boolean = this != ThemeStyle.DEFAULT

/** Outgoing and incoming bubble colors for a named bubble style, or null for an unknown style. */
fun bubbleColorsForStyle(style: String): Pair<Color, Color>? = when (style) {
    "telegram" -> QchatBubbleOut to QchatBubbleIn
    "violet" -> Color(0xFF5B21B6) to Color(0xFF1A1528)
    "mint" -> Color(0xFF1A5C4A) to Color(0xFF152A24)
    "coral" -> Color(0xFF9A3412) to Color(0xFF1C1210)
    "glass" -> Color(0x472AABEE) to Color(0x14FFFFFF)
    else -> null
}

/**
 * Callers pass the appearance, style and optional accent; content drawn inside sees both
 * MaterialTheme colors and the Qchat extras.
 */
@Composable
fun QchatTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    style: ThemeStyle = ThemeStyle.DEFAULT,
    accentOverride: Color? = null,
    content: @Composable () -> Unit
) {
    // Only DEFAULT looks at darkTheme; every other style always uses its single dark scheme.
    // Because neither when has an else branch, a new ThemeStyle value will not compile until it
    // gets a branch here and in the extras when below.
    var colorScheme = when (style) {
        ThemeStyle.QPAY -> QpayColorScheme
        ThemeStyle.MIDNIGHT -> MidnightColorScheme
        ThemeStyle.OCEAN -> OceanColorScheme
        ThemeStyle.EMBER -> EmberColorScheme
        ThemeStyle.AURORA -> AuroraColorScheme
        ThemeStyle.NOIR -> NoirColorScheme
        ThemeStyle.DEFAULT -> if (darkTheme) DarkColorScheme else LightColorScheme
    }
    // Must pick the extras matching the scheme chosen above so the accent and primary stay in
    // step.
    var extras = when (style) {
        ThemeStyle.QPAY -> QpayExtras
        ThemeStyle.MIDNIGHT -> MidnightExtras
        ThemeStyle.OCEAN -> OceanExtras
        ThemeStyle.EMBER -> EmberExtras
        ThemeStyle.AURORA -> AuroraExtras
        ThemeStyle.NOIR -> NoirExtras
        ThemeStyle.DEFAULT -> if (darkTheme) DefaultDarkExtras else DefaultLightExtras
    }

    // A custom accent recolors only themes whose palette isn't fixed.
    if (accentOverride != null && !style.locksAccent()) {
        // copy swaps only primary; primaryContainer, outline and the rest keep the DEFAULT
        // scheme's colors.
        colorScheme = colorScheme.copy(primary = accentOverride)
        // Accent and bubbleOut change together, with bubbleOut following darkTheme. bubbleIn and
        // online keep the preset values, e.g. a pink preset accent in light mode gets its pink
        // bubble fill from the table.
        extras = extras.copy(
            accent = accentOverride,
            bubbleOut = bubbleOutForAccent(accentOverride, darkTheme),
        )
    }

    // Provided outside MaterialTheme so content can read both. These are static locals, so
    // changing style or extras recomposes the whole subtree rather than tracking individual reads.
    CompositionLocalProvider(
        LocalThemeStyle provides style,
        LocalQchatExtras provides extras,
    ) {
        // Typography is the same for every style; only colors vary.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = QchatTypography,
            content = content,
        )
    }
}
