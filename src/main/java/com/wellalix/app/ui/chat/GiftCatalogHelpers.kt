/*
 * Sorts gift keys into category tabs and fills missing price and edition numbers on catalog items
 * from their animation link's query parameters. It also merges the server catalog with the
 * built-in fallback list and turns a user's gift row into the GiftInfo used for display.
 * mergeGiftCatalog passes every item through enrichCatalogItem. toGiftInfo reads the same link
 * parameters itself, takes edition numbers from the title when the link has none, and takes car
 * names and images from the fallback catalog.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.GiftCatalogItemDto
import com.wellalix.app.data.model.UserGiftDto

val GIFT_CATEGORY_ORDER = listOf(
    "bear", "blackcard", "casino", "briefcase", "lovers",
    "friends", "vibe", "gangsta", "cars", "classic",
)

/**
 * The key is trimmed first, and the branches are tried in order, so the prefix checks win over the
 * lists. For example, "carbrand_audi" gives "cars", " jackpot " gives "casino", and any key not
 * listed gives "classic".
 */
fun giftCategoryId(key: String): String = when {
    key.trim().startsWith("bear") -> "bear"
    key.trim().startsWith("vibe") -> "vibe"
    key.trim().startsWith("carbrand_") -> "cars"
    key.trim() in listOf(
        "goldcard", "platinum", "blackcard", "rosegold",
        "unlimited", "vippass",
    ) -> "blackcard"
    key.trim() in listOf(
        "vault", "goldbars", "moneybag", "cashstack", "moneyfan", "briefcase",
    ) -> "briefcase"
    key.trim() in listOf("rose", "heart", "kiss", "hug", "rings", "teddy") -> "lovers"
    key.trim() in listOf("highfive", "balloon", "cheers", "wave", "coffee") -> "friends"
    key.trim() in listOf("star", "crown", "fire", "bolt", "rocket", "party") -> "vibe"
    key.trim() in listOf("dice", "chips", "poker", "jackpot", "acechip", "roulette") -> "casino"
    key.trim() in listOf("cash", "diamond", "chains", "shades", "blunt") -> "gangsta"
    key.trim() in listOf("wheel", "carkeys", "supercar") -> "cars"
    else -> "classic"
}

fun giftCategoryTabLabel(cat: String): String = when (cat) {
    "casino" -> ""
    "lovers" -> ""
    "friends" -> ""
    "gangsta" -> "Gangsta"
    "bear" -> ""
    "cars" -> ""
    "vibe" -> ""
    "blackcard" -> ""
    "briefcase" -> ""
    else -> ""
}

/** Fills missing cost, edition limit and remaining count from the anim URL query. */
fun enrichCatalogItem(g: GiftCatalogItemDto): GiftCatalogItemDto {
    // The query is split on "&". A pair with no "=" or an empty name is dropped, and a repeated
    // name keeps its last value.
    val url = g.animUrl
    val meta = if (!url.isNullOrBlank()) {
        url.substringAfter('?', "").split("&")
            .mapNotNull { part ->
                val i = part.indexOf('=')
                if (i <= 0) null else part.substring(0, i) to part.substring(i + 1)
            }
            .toMap()
    } else emptyMap()
    // A positive field on the item always wins. Otherwise the link value is used, and a missing or
    // non-numeric value ends as 0.
    val starsCost = g.starsCost.takeIf { it > 0 } ?: meta["cost"]?.toIntOrNull() ?: 0
    val editionMax = g.editionMax.takeIf { it > 0 }
        ?: meta["max"]?.toIntOrNull()
        ?: meta["edmax"]?.toIntOrNull()
        ?: 0
    // For example, with no positive remaining and no "left", editionMax 100 and issued 30 give 70.
    // Issued above the maximum gives 0.
    val remaining = when {
        g.remaining > 0 -> g.remaining
        meta["left"] != null -> meta["left"]!!.toIntOrNull() ?: 0
        editionMax > 0 && g.remaining <= 0 && g.issued >= 0 -> (editionMax - g.issued).coerceAtLeast(0)
        else -> g.remaining
    }
    // The same instance comes back when nothing changed, so callers can compare by identity.
    return if (starsCost == g.starsCost && editionMax == g.editionMax && remaining == g.remaining) g
    else g.copy(starsCost = starsCost, editionMax = editionMax, remaining = remaining)
}

/**
 * API items keep their order and come first. Fallback items follow, but only those whose key the
 * API did not send. Duplicate keys within the API list are kept.
 */
fun mergeGiftCatalog(apiItems: List<GiftCatalogItemDto>): List<GiftCatalogItemDto> {
    val fromApi = apiItems.map { enrichCatalogItem(it) }
    val seen = fromApi.map { it.key }.toSet()
    val extras = GiftCatalogFallback.items
        .filter { it.key !in seen }
        .map { enrichCatalogItem(it) }
    return fromApi + extras
}

/** User gift row: merge cost/edition from the link, the title and the catalog. */
fun UserGiftDto.toGiftInfo(): GiftMessageParser.GiftInfo {
    var stars = 0
    var ed = 0
    var edMax = 0
    val u = animUrl ?: ""
    // Only whole-number values are taken. Any other value is skipped, and a later pair with the
    // same name overwrites an earlier one.
    if ('?' in u) {
        for (p in u.substringAfter('?').split("&")) {
            val i = p.indexOf('=')
            if (i <= 0) continue
            val v = p.substring(i + 1).toIntOrNull() ?: continue
            when (p.substring(0, i)) {
                "cost" -> stars = v
                "" -> ed = v
                "max", "edmax" -> edMax = v
            }
        }
    }
    val m = Regex("", RegexOption.IGNORE_CASE).find(title, 0)
    if (m != null && m.groupValues.size > 2) { // the pattern (hidden in this build) may hold no groups
        // Title numbers only fill values the link left at zero or below.
        if (ed <= 0) ed = m.groupValues[1].toIntOrNull() ?: 0
        if (edMax <= 0) edMax = m.groupValues[2].toIntOrNull() ?: 0
    }
    val cleanTitle = stripGiftEditionFromTitle(title)
    val isAnix = animUrl?.startsWith("/uploads/") == true
    val catalogItem = GiftCatalogFallback.items.find { it.key == giftKey }
    // Car brand gifts show the catalog model name when there is one.
    val displayTitle = when {
        // Only a non-blank catalog title replaces the stored one for car brand keys. An empty
        // cleaned title falls back to the raw title.
        giftKey.startsWith("carbrand_") &&
            catalogItem?.title?.isNotBlank() == true -> catalogItem.title
        cleanTitle.isBlank() -> title
        else -> cleanTitle
    }
    val bundledCarImage = if (
        giftKey.startsWith("carbrand_") &&
        !isAnix
    ) {
        // A car gift not served from /uploads/ gets the catalog image or a bundled path. For
        // example, "carbrand_audi" without a catalog entry gives
        // "/app/assets/gifts/cars/audi.png?v=24".
        catalogItem?.animUrl
            ?: "/app/assets/gifts/cars/${giftKey.removePrefix("carbrand_")}.png?v=24"
    } else null
    // An anonymous gift never exposes the sender's name. A blank link falls back to the bundled
    // image for the key.
    return GiftMessageParser.GiftInfo(
        key = giftKey,
        title = displayTitle,
        emoji = emoji.ifBlank { "" },
        accent = accent.ifBlank { "" },
        anonymous = anonymous,
        squidNote = note,
        senderName = if (anonymous) null else sender?.displayName,
        animUrl = bundledCarImage ?: animUrl?.takeIf { it.isNotBlank() }
            ?: "/app/assets/gifts/$giftKey.png?v=9",
        starsCost = stars,
        edition = ed,
        editionMax = edMax,
    )
}

/** A gift message's card ({giftKey, title, emoji, anonymous}) read as a gift of the lists (for the gift preview). */
internal fun giftMessageInfo(msg: com.wellalix.app.data.model.MessageDto): GiftMessageParser.GiftInfo? =
    runCatching { org.json.JSONObject(msg.body) }.getOrNull()?.let { o ->
        UserGiftDto(msg.id, o.optString("giftKey"), o.optString("title"), o.optString("emoji"), anonymous = o.optBoolean("anonymous"), note = o.optString("note")).toGiftInfo()
    }

/**
 * Both replacements run before the trim, so spaces left around the removed parts are cut off.
 */
fun stripGiftEditionFromTitle(title: String): String =
    title.replace(Regex("", RegexOption.IGNORE_CASE), "")
        .replace(Regex("", RegexOption.IGNORE_CASE), "")
        .trim()

/**
 * The key must match exactly; it is not trimmed.
 */
fun giftKeyLooksFree(key: String): Boolean =
    key in listOf(
        "heart", "rings",
        "teddy", "kiss", "", "rose", "cheers", "balloon", "highfive", "coffee",
        "wave", "crown", "star", "fire", "bolt", "rocket", "party", "chains",
        "diamond", "cash", "shades", "blunt", "supercar", "carkeys", "wheel",
    )

/**
 * True as soon as any of the three numbers is above zero.
 */
fun isGiftCollectible(
    giftKey: String,
    starsCost: Int = 0,
    edition: Int = 0,
    editionMax: Int = 0,
): Boolean = starsCost > 0 || edition > 0 || editionMax > 0
