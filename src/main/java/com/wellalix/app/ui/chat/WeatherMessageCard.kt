/*
 * Turns a weather message's JSON body into a tinted card. WeatherMessageCard parses the body and
 * picks the place and the temperature. weatherVisual maps the description text to an icon and the
 * temperature to a tone name, and the card maps that tone name to a background colour. A body that
 * fails to parse is not an error: every field falls back, which gives the "Погода" title, the
 * default icon and no temperature line.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** The card's icon, label and tone from the description and the temperature (NaN when the card has none). */
internal fun weatherVisual(description: String, tempC: Double): WeatherVisual {
    // Lowercasing lets the Russian and English stems match in any case. The first matching branch
    // wins, so "Storm and rain" gets the storm icon rather than rain, and "Light Rain" becomes
    // "light rain", which matches "rain" and gets 🌧.
    val d = description.lowercase()
    val icon = when {
        "гроз" in d || "storm" in d -> "⛈"
        "снег" in d || "snow" in d -> "❄"
        "дожд" in d || "rain" in d -> "🌧"
        "облач" in d || "пасмур" in d || "cloud" in d -> "☁"
        "ясно" in d || "солн" in d || "clear" in d || "sun" in d -> "☀"
        else -> "🌤"
    }
    val tone = when {
        // NaN must be tested first: every comparison with NaN is false, so it would otherwise fall
        // through to "mild".
        tempC.isNaN() -> "neutral"
        // The bounds are -0.1 → cold, 0 → mild, 19.9 → mild and 20 → warm.
        tempC < 0 -> "cold"
        tempC >= 20 -> "warm"
        else -> "mild"
    }
    // A blank description gets the "Погода" label; the icon is then the default 🌤, since no stem
    // matched.
    return WeatherVisual(icon, description.ifBlank { "Погода" }, tone)
}

/**
 * A message of type weather, drawn from its JSON as the chat list's preview reads it (place,
 * tempC; the tool's city and temp where those are missing) with its description.
 */
@Composable
internal fun WeatherMessageCard(body: String, textColor: Color) {
    // A malformed body gives a null o, and each field below then takes its fallback instead of
    // throwing.
    val o = runCatching { JSONObject(body) }.getOrNull()
    // org.json's optString returns an empty string for a missing key, so ifBlank chains place →
    // city → "Погода".
    val place = o?.optString("place").orEmpty().ifBlank { o?.optString("city").orEmpty() }.ifBlank { "Погода" }
    // A missing tempC falls back to temp, then to NaN. NaN also stands for "no JSON at all".
    val tempC = o?.optDouble("tempC", o.optDouble("temp", Double.NaN)) ?: Double.NaN
    val visual = weatherVisual(o?.optString("description").orEmpty(), tempC)
    // The else branch catches "neutral", the only other tone weatherVisual returns.
    val toneColor = when (visual.tone) {
        "cold" -> Color(0xFF38BDF8)
        "warm" -> Color(0xFFF59E0B)
        "mild" -> Color(0xFF34D399)
        else -> Color(0xFF94A3B8)
    }
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(toneColor.copy(alpha = 0.18f)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(visual.icon, fontSize = 36.sp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(place, color = textColor, fontWeight = FontWeight.SemiBold)
            // Infinity is skipped as well as NaN. toInt truncates toward zero, so 21.9 shows as
            // 21° and -3.7 as -3°.
            if (!tempC.isNaN() && !tempC.isInfinite()) {
                Text("${tempC.toInt()}°", color = textColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
            Text(visual.label, color = textColor.copy(alpha = 0.8f), fontSize = 13.sp)
        }
    }
}
