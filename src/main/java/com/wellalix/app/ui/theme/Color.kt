/*
 * Declares the app's colours as top-level Compose Color values, plus a few corner-radius sizes,
 * with no logic of its own. Most Qchat colours come in pairs: a dark value and a counterpart whose
 * name ends in Light or OnLight. The Qpay group and the five brand themes have dark values only.
 * Each brand theme fills the same eight roles: accent, background, surface, outgoing and incoming
 * bubble, text, secondary text and online. Nothing here picks a set; callers read whichever
 * constants they need.
 */
package com.wellalix.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Every literal here is 0xAARRGGBB with alpha FF, so all of these colours are fully opaque.
 */
val QchatBlue = Color(0xFF2AABEE)
val QchatBlueDark = Color(0xFF229ED9)

/**
 * Unsuffixed names hold the dark-mode value, and the Light suffix marks the matching light-mode
 * value.
 */
val QchatBg = Color(0xFF0E1621)
val QchatBgLight = Color(0xFFFFFFFF)

val QchatSurface = Color(0xFF17212B)
val QchatSurfaceLight = Color(0xFFF0F2F5)
val QchatSurfaceVariantDark = Color(0xFF232E3C)
val QchatSurfaceVariantLight = Color(0xFFE8EBEE)
val QchatOutlineDark = Color(0xFF2F3A47)
val QchatOutlineLight = Color(0xFFD1D5DB)

val QchatBubbleOut = Color(0xFF2B5278)
val QchatBubbleOutLight = Color(0xFFEFFEDE)
val QchatBubbleIn = Color(0xFF182533)
val QchatBubbleInLight = Color(0xFFFFFFFF)

/**
 * QchatText is near-white for dark backgrounds, and QchatTextOnLight is its near-black counterpart
 * for light ones.
 */
val QchatText = Color(0xFFF5F5F5)
val QchatTextOnLight = Color(0xFF1C1C1E)
val QchatTextSecondary = Color(0xFF8E8E93)
val QchatTextSecondaryOnLight = Color(0xFF5B6470)
/**
 * QchatOnline has no light-mode counterpart, so the same green is used in both modes.
 */
val QchatOnline = Color(0xFF4CAF50)
val QchatMutedBadgeLight = Color(0xFF9CA3AF)
val QchatMutedBadgeDark = Color(0xFF6B7280)

/**
 * Three greens from brightest to darkest: QpayGreenBright, then QpayGreen, then QpayGreenDeep.
 */
val QpayGreen = Color(0xFF22C55E)
val QpayGreenBright = Color(0xFF4ADE80)
val QpayGreenDeep = Color(0xFF16A34A)
val QpayBg = Color(0xFF050508)
val QpaySurface = Color(0xFF0B1A14)
val QpayBubbleOut = Color(0xFF14532D)
val QpayBubbleIn = Color(0xFF0F1F18)
val QpayText = Color(0xFFECFDF5)
val QpayTextSecondary = Color(0xFF86EFAC)
val QpayOnline = Color(0xFF34D399)

// ── Brand themes
val MidnightAccent = Color(0xFF818CF8)
/**
 * In every brand theme below, Bg is darker than Surface.
 */
val MidnightBg = Color(0xFF0B1020)
val MidnightSurface = Color(0xFF141B2D)
val MidnightBubbleOut = Color(0xFF3730A3)
val MidnightBubbleIn = Color(0xFF1A2035)
val MidnightText = Color(0xFFEEF2FF)
val MidnightTextSecondary = Color(0xFFA5B4FC)
val MidnightOnline = Color(0xFF67E8F9)

val OceanAccent = Color(0xFF22D3EE)
val OceanBg = Color(0xFF06141A)
val OceanSurface = Color(0xFF0C222A)
val OceanBubbleOut = Color(0xFF0E7490)
val OceanBubbleIn = Color(0xFF0A1F26)
val OceanText = Color(0xFFECFEFF)
val OceanTextSecondary = Color(0xFF67E8F9)
val OceanOnline = Color(0xFF2DD4BF)

val EmberAccent = Color(0xFFF97316)
val EmberBg = Color(0xFF140C0A)
val EmberSurface = Color(0xFF221511)
val EmberBubbleOut = Color(0xFF9A3412)
val EmberBubbleIn = Color(0xFF1C1210)
val EmberText = Color(0xFFFFF7ED)
val EmberTextSecondary = Color(0xFFFDBA74)
val EmberOnline = Color(0xFFFBBF24)

val AuroraAccent = Color(0xFF34D399)
val AuroraBg = Color(0xFF050D10)
val AuroraSurface = Color(0xFF0A1A1C)
val AuroraBubbleOut = Color(0xFF047857)
val AuroraBubbleIn = Color(0xFF0A1816)
val AuroraText = Color(0xFFECFDF5)
val AuroraTextSecondary = Color(0xFF6EE7B7)
val AuroraOnline = Color(0xFF5EEAD4)

val NoirAccent = Color(0xFFE2E8F0)
val NoirBg = Color(0xFF050505)
val NoirSurface = Color(0xFF111114)
val NoirBubbleOut = Color(0xFF3F3F46)
val NoirBubbleIn = Color(0xFF121216)
val NoirText = Color(0xFFF8FAFC)
val NoirTextSecondary = Color(0xFF94A3B8)
val NoirOnline = Color(0xFFA3E635)

// ── Shape tokens
val QchatBubbleRadiusDefault = 18
/**
 * QchatBubbleRadiusDefault above is a bare Int, while these tokens are already Dp, so the default
 * needs .dp before it can be used as a size.
 */
val QchatBubbleTailRadius = 6.dp
val QchatInputBarRadius = 24.dp
val QchatSearchPillRadius = 20.dp
val QchatUnreadBadgeRadius = 10.dp

/** Auth screens: gradient of the primary button and the colour of their text links. */
val QchatPurple = Color(0xFF8B5CF6)
/**
 * QchatPurpleDeep is the darker partner of QchatPurple, and QchatPurpleSoft the paler one.
 */
val QchatPurpleDeep = Color(0xFF6D28D9)
val QchatPurpleSoft = Color(0xFFC4B5FD)
