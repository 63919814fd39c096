/*
 * Holds the catalogue of profile cosmetics (name colours, avatar frames and name plates) and the
 * rules that price, group, locate and draw them. Every entry is keyed by a string id. One id can
 * name a frame swatch, a plate swatch, a star price in one of seven cost maps and a member of the
 * private id sets, and each query looks the id up in those tables without keeping state.
 * stylePacks merges frames and namePlates into selectable packs for one category, and
 * isPackSelected and selectedPackLabel match a stored frame/plate pair against those packs. The
 * other lookups turn an id into a brush, a remote image URL, a local drawable, a photo scale or a
 * Compose Modifier.
 */
package com.wellalix.app.ui.theme

import com.wellalix.app.data.api.BackendUrl
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import com.wellalix.app.R

/**
 * Its vals are initialised top to bottom on first access, so a val that reads another (categories,
 * the *_IDS key sets, LIVE_GIF_FRAMES, FRAME_IMG_OVERLAY) must stay below what it reads, or it
 * would see null while the object is being built. Functions can reference vals declared anywhere,
 * because they run only after initialisation has finished.
 */
object ProfileStyle {

    /**
     * The id is what colorFor searches for. The entry with id "" and Color.Unspecified is the
     * default choice, and colorFor turns it into null.
     */
    data class NameSwatch(val id: String, val label: String, val color: Color)
    /**
     * brush is returned by frameBrush. callPlateModifier also uses it as a plate border when a
     * plate shares the frame's id. animated is read by isAnimatedFrame and, through it, by
     * isContourFrame.
     */
    data class FrameSwatch(val id: String, val label: String, val brush: Brush, val animated: Boolean = false)
    /**
     * Carries no visual data. A plate's look comes from plateModifier or illustratedPlateRes,
     * keyed on the same id, and animated is read only by isAnimatedPlate.
     */
    data class PlateSwatch(val id: String, val label: String, val animated: Boolean = false)

    /**
     * The id is the key that inCategory, categoryTone and stylePacks switch on. The label is the
     * display text.
     */
    data class CosmeticCategory(val id: String, val label: String)

    /**
     * Embeds tone verbatim in the file name, without checking it, so callers should pass a value
     * from categoryTone. For example, tone "jobs" yields section_banner_jobs.jpg under the backend
     * base.
     */
    fun sectionBannerUrl(tone: String): String =
        "${BackendUrl.base}/app/img/cosmetics/section_banner_$tone.jpg?v=b2"

    /**
     * Maps a category id to the banner tone used by sectionBannerUrl. Two ids are renamed
     * ("professions" to "jobs", "premium" to "rings"), and any unlisted id, including "all", falls
     * back to "star".
     */
    fun categoryTone(id: String): String = when (id) {
        "discord" -> "sw"
        "disney" -> "disney"
        "marvel" -> "marvel"
        "ganga" -> "ganga"
        "glass" -> "glass"
        "ice" -> "ice"
        "comic_live" -> "comic_live"
        "memes" -> "memes"
        "cars" -> "cars"
        "gamers" -> "gamers"
        "anime" -> "anime"
        "professions" -> "jobs"
        "premium" -> "rings"
        "plates" -> "plates"
        else -> "star"
    }

    /**
     * These keys define the dc_ collection as well as its prices, because DISCORD_IDS is this
     * map's key set. Adding an entry here therefore also adds it to the category filter, the paid
     * check, the remote overlay set and the hole-frame set. Every price is above zero, so every
     * key counts as paid.
     */
    val DISCORD_FRAME_COSTS = mapOf(
        "dc_sunset" to 20,
        "dc_ocean" to 25,
        "dc_sakura" to 30,
        "dc_pulse" to 35,
        "dc_neon" to 40,
        "dc_frost" to 45,
        "dc_ember" to 50,
        "dc_void" to 55,
        "dc_aurora" to 60,
        "dc_crystal" to 65,
        "dc_galaxy" to 70,
        "dc_gold" to 75,
        "dc_boost" to 80,
        "dc_holo" to 90,
        "dc_nitro" to 100,
    )
    /**
     * Each id must have a matching branch in inCategory and in categoryTone. Otherwise the
     * category filters nothing (inCategory returns true) and shows the "star" banner.
     */
    val freeCategories = listOf(
        CosmeticCategory("memes", "Мемы"),
        CosmeticCategory("cars", "Автомобильный"),
        CosmeticCategory("gamers", "Геймерские"),
        CosmeticCategory("anime", "Аниме"),
        CosmeticCategory("professions", "Профессии"),
        CosmeticCategory("premium", "Кольца"),
    )

    /**
     * categories below takes only the entry whose id is "discord" from this list. The other ids
     * still work when passed directly to inCategory, stylePacks or categoryTone.
     */
    val premiumCategories = listOf(
        CosmeticCategory("discord", "Звёздные войны"),
        CosmeticCategory("disney", "Disney"),
        CosmeticCategory("marvel", "Marvel"),
        CosmeticCategory("ganga", "Ganga Live"),
        CosmeticCategory("comic_live", "Comic"),
        CosmeticCategory("glass", "Glass"),
        CosmeticCategory("ice", "Ice"),
        CosmeticCategory("plates", "Плашки"),
    )

    /**
     * Built in this order: "all", then the single matching premium entry, then the six free
     * entries, giving eight tabs in total.
     */
    val categories = listOf(CosmeticCategory("all", "Все")) +
        premiumCategories.filter { it.id == "discord" } +
        freeCategories

    /**
     * Same shape as DISCORD_FRAME_COSTS. The key set becomes DISNEY_IDS, so these keys are both
     * the dn_ collection and its positive prices.
     */
    val DISNEY_FRAME_COSTS = mapOf(
        "dn_mickey" to 40,
        "dn_stitch" to 45,
        "dn_elsa" to 50,
        "dn_simba" to 55,
        "dn_buzz" to 60,
        "dn_jack" to 70,
    )

    val MARVEL_FRAME_COSTS = mapOf(
        "mv_iron" to 45,
        "mv_spidey" to 50,
        "mv_thor" to 55,
        "mv_loki" to 60,
        "mv_deadpool" to 80,
        "mv_wanda" to 90,
    )

    /**
     * These keys become GANGA_IDS, which feeds LIVE_GIF_FRAMES. That makes these frames download
     * as webp rather than png.
     */
    val GANGA_FRAME_COSTS = mapOf(
        "gg_chain" to 45,
        "gg_fedora" to 50,
        "gg_ice" to 55,
        "gg_cash" to 60,
        "gg_cigar" to 65,
        "gg_king" to 80,
    )

    val COMIC_LIVE_FRAME_COSTS = mapOf(
        "cl_boom" to 40,
        "cl_speed" to 45,
        "cl_hero" to 50,
        "cl_panel" to 55,
        "cl_ink" to 60,
    )

    /**
     * Together with ICE_FRAME_COSTS, forms GLASS_ICE_IDS, which is also served as webp and hidden
     * from the plate-only listings in stylePacks.
     */
    val GLASS_FRAME_COSTS = mapOf(
        "gl_crystal" to 45,
        "gl_frost" to 50,
        "gl_liquid" to 55,
        "gl_glacier" to 60,
        "gl_prism" to 70,
    )

    val ICE_FRAME_COSTS = mapOf(
        "ic_shard" to 45,
        "ic_frostbite" to 50,
        "ic_mirror" to 55,
        "ic_berg" to 60,
        "ic_spectre" to 65,
        "ic_nova" to 75,
    )

    /**
     * These key views are taken from the cost maps, so a frame's collection membership and its
     * price cannot disagree.
     */
    private val DISCORD_IDS = DISCORD_FRAME_COSTS.keys
    private val DISNEY_IDS = DISNEY_FRAME_COSTS.keys
    private val MARVEL_IDS = MARVEL_FRAME_COSTS.keys
    private val GANGA_IDS = GANGA_FRAME_COSTS.keys
    private val COMIC_LIVE_IDS = COMIC_LIVE_FRAME_COSTS.keys
    private val GLASS_IDS = GLASS_FRAME_COSTS.keys
    private val ICE_IDS = ICE_FRAME_COSTS.keys
    /**
     * This union of the gl_ and ic_ ids is used by LIVE_GIF_FRAMES, isHoleIllustratedFrame and the
     * paid-collection exclusion in stylePacks.
     */
    private val GLASS_ICE_IDS = GLASS_IDS + ICE_IDS

    /**
     * Tries each collection's key set in turn and reads that collection's price. Any id outside
     * all seven maps costs 0. For example, "mv_wanda" gives 90, "dc_sunset" gives 20, and "gold"
     * or "" gives 0.
     */
    fun frameStarsCost(id: String): Int = when (id) {
        in DISCORD_IDS -> DISCORD_FRAME_COSTS[id] ?: 0
        in DISNEY_IDS -> DISNEY_FRAME_COSTS[id] ?: 0
        in MARVEL_IDS -> MARVEL_FRAME_COSTS[id] ?: 0
        in GANGA_IDS -> GANGA_FRAME_COSTS[id] ?: 0
        in COMIC_LIVE_IDS -> COMIC_LIVE_FRAME_COSTS[id] ?: 0
        in GLASS_IDS -> GLASS_FRAME_COSTS[id] ?: 0
        in ICE_IDS -> ICE_FRAME_COSTS[id] ?: 0
        else -> 0
    }

    /**
     * Since every price in the cost maps is positive, this is true exactly for ids in one of the
     * seven priced collections.
     */
    fun isPaidFrame(id: String): Boolean = frameStarsCost(id) > 0

    /**
     * Builds the remote image URL for a frame id. A null or whitespace-only id gives null, and
     * surrounding spaces are trimmed before the id goes into the file name.
     */
    fun cosmeticFrameUrl(id: String?): String? {
        val fid = id?.trim().orEmpty()
        if (fid.isEmpty()) return null
        // LIVE_GIF_FRAMES (the gg_, gl_ and ic_ ids) selects webp. Every other id, including
        // unknown ones, selects png.
        val ext = if (fid in LIVE_GIF_FRAMES) "webp" else "png"
        // The v query value follows the same split. For example, "gg_chain" ends in
        // frame_gg_chain.webp?v=live17, and "dn_mickey" ends in frame_dn_mickey.png?v=disc1.
        val v = if (fid in LIVE_GIF_FRAMES) "live17" else "disc1"
        return "${BackendUrl.base}/app/img/cosmetics/frame_$fid.$ext?v=$v"
    }

    /** Рамки, которые грузятся как webp */
    val LIVE_GIF_FRAMES = GANGA_IDS + GLASS_ICE_IDS
    /**
     * Covers all seven priced collections. usesRemoteFrameOverlay checks membership here only
     * after ruling out a bundled drawable for the id.
     */
    val FRAME_IMG_OVERLAY =
        LIVE_GIF_FRAMES + COMIC_LIVE_IDS + DISCORD_IDS + DISNEY_IDS + MARVEL_IDS

    /**
     * Answers whether an id belongs in a category tab. The category "all" and any unlisted
     * category accept every id.
     */
    fun inCategory(id: String, category: String): Boolean {
        if (category == "all") return true
        // An empty id, the "no style" entry, is accepted by every category. stylePacks removes
        // empty ids before calling, so this matters only to other callers.
        if (id.isEmpty()) return true
        // Several branches are aliases: "gamer" and "gamers", "cars" and "auto_frames", and
        // "comics" and "memes" test the same sets. "plates" and "premium" both test PREMIUM_IDS.
        return when (category) {
            "discord" -> id in DISCORD_IDS
            "disney" -> id in DISNEY_IDS
            "marvel" -> id in MARVEL_IDS
            "ganga" -> id in GANGA_IDS
            "comic_live" -> id in COMIC_LIVE_IDS
            "glass" -> id in GLASS_IDS
            "ice" -> id in ICE_IDS
            "plates" -> id in PREMIUM_IDS
            "gamer" -> id in GAMER_IDS
            "gamers" -> id in GAMER_IDS
            "cars", "auto_frames" -> id in CAR_IDS
            "premium" -> id in PREMIUM_IDS
            "comics", "memes" -> id in MEME_IDS
            "anime" -> id in ANIME_IDS
            "professions" -> id in PROFESSION_IDS
            else -> true
        }
    }

    /**
     * Besides the gamers category, this set gives these frames the smaller 0.65 photo scale in
     * illustratedPhotoScale.
     */
    private val GAMER_IDS = setOf(
        "gamer_cyber", "gamer_rpg", "gamer_space", "gamer_br",
        "gamer_arcade", "gamer_race", "gamer_magic", "gamer_setup",
    )

    /**
     * Also read by isCarFrame, which makes these ids hole-illustrated frames with a 0.70 photo
     * scale.
     */
    private val CAR_IDS = setOf(
        "car_sakura", "car_neon", "car_pagoda", "car_drift",
        "car_track", "car_winter", "car_rally", "car_jdm",
        "car_coast", "car_snow", "car_smoke", "car_luxury",
    )

    /** Иллюстрированные рамки с вырезом для аватара */
    private val MEME_IDS = setOf(
        "meme_party", "meme_pasta", "meme_fire", "meme_space",
        "meme_sweet", "meme_dev", "meme_gamer", "meme_music",
        "meme_cats", "meme_travel", "meme_food", "meme_net",
    )

    /**
     * Mixes frame ids (gold, pulse, ember, aura and others) with plate-only ids (pill, ribbon,
     * stamp, ticket, pixel, aurora). It sets StylePack.premium and is the filter for both the
     * "premium" and "plates" categories.
     */
    private val PREMIUM_IDS = setOf(
        "gold", "neon", "pulse", "ember", "ice", "aura", "spark", "plasma",
        "hearts", "rainbow", "comet", "halo", "stardust", "vortex", "pill", "ribbon",
        "stamp", "aurora", "ticket", "pixel",
    )

    /**
     * Outline of the "ribbon" plate: a bar with an arrow point on the right and a matching V cut
     * into the left edge. The notch depth is 42% of the height, so a 30 px tall plate gets 12.6 px
     * deep ends.
     */
    private fun ribbonShape() = GenericShape { size, _ ->
        val notch = size.height * 0.42f
        // The path runs clockwise from the top-left corner. The top edge stops one notch short of
        // the right side, so the point can reach full width at mid-height.
        moveTo(0f, 0f)
        lineTo(size.width - notch, 0f)
        lineTo(size.width, size.height / 2f)
        lineTo(size.width - notch, size.height)
        lineTo(0f, size.height)
        // Returns to mid-height one notch in from the left edge, which cuts the V tail before
        // close() joins the path back to the start.
        lineTo(notch, size.height / 2f)
        close()
    }

    /**
     * Every id here appears in both frames and namePlates. stylePacks therefore lists each one
     * once, as a frame pack carrying its own plate.
     */
    private val PROFESSION_IDS = setOf("hairdresser", "nails", "barber", "barista", "doctor", "auto")

    /**
     * Like the profession ids, each of these has both a frame and a plate swatch, so it becomes a
     * combined frame+plate pack.
     */
    private val ANIME_IDS = setOf(
        "bolt", "qubi", "mist", "cigar", "noir", "qubi_glow", "bubble",
    )

    /**
     * id is unique in a stylePacks result and is what distinctBy keys on. frameId and plateId are
     * the values stored when the pack is chosen, with "" meaning none. starsCost and paid come
     * from the cost maps, and premium means the id is in PREMIUM_IDS.
     */
    data class StylePack(
        val id: String,
        val label: String,
        val frameId: String,
        val plateId: String,
        val premium: Boolean,
        val starsCost: Int = 0,
        val paid: Boolean = false,
    )

    /**
     * Returns the packs for one category tab, always starting with the empty "no style" pack.
     * Frames come first, then plate-only packs.
     */
    fun stylePacks(category: String): List<StylePack> {
        val out = mutableListOf(StylePack("", "Без оформления", "", "", false))
        // The plates tab lists plates only, so frame packs are skipped there.
        if (category != "plates") {
            // Each non-empty frame in the category becomes a pack. For example, category "premium"
            // yields gold, neon, pulse, ember, ice, aura, spark, plasma, hearts, rainbow, comet,
            // halo, stardust and vortex, in frames order.
            frames.filter { it.id.isNotEmpty() && inCategory(it.id, category) }.forEach { fr ->
                val paid = isPaidFrame(fr.id)
                // This check is what lets a frame bring along the plate with the same id. For
                // example, "bolt" has a plate swatch, so its pack is frame "bolt" with plate
                // "bolt", while "pulse" has none and gets plate "".
                val hasMatchingPlate = namePlates.any { it.id == fr.id }
                // Платный кадр или кадр без своей плашки — без плашки.
                val plateId = when {
                    // Paid frames never carry a plate, even though every dc_ frame has a same-id
                    // plate swatch. "dc_sunset" becomes frame-only with starsCost 20 and paid
                    // true.
                    paid -> ""
                    hasMatchingPlate -> fr.id
                    else -> ""
                }
                // starsCost is looked up again rather than derived from paid, so the pack shows
                // the actual price, for example 45 for "ic_shard".
                out.add(
                    StylePack(
                        id = fr.id,
                        label = fr.label,
                        frameId = fr.id,
                        plateId = plateId,
                        premium = fr.id in PREMIUM_IDS,
                        starsCost = frameStarsCost(fr.id),
                        paid = paid,
                    ),
                )
            }
        }
        // For a specific category, adds plates that have no same-id frame, so they were not
        // already listed, and that are not priced. For "premium" this adds pill, ribbon, neon? No:
        // neon has a frame; it adds pill, ribbon, stamp, aurora, ticket and pixel as plate-only
        // packs whose id equals the plate id.
        if (category != "plates" && category != "all") {
            namePlates.filter { it.id.isNotEmpty() && inCategory(it.id, category) }
                .filter { plate -> frames.none { it.id == plate.id } }
                .filter { !isPaidFrame(it.id) }
                .forEach { plate ->
                    out.add(
                        StylePack(
                            id = plate.id,
                            label = plate.label,
                            frameId = "",
                            plateId = plate.id,
                            premium = plate.id in PREMIUM_IDS,
                            starsCost = 0,
                            paid = false,
                        ),
                    )
                }
        } else {
            // Только собственные плашки; плашки платных коллекций скрываем.
            namePlates.filter { it.id.isNotEmpty() }
                .filter {
                    // Plates whose id belongs to a priced collection are dropped, so the dc_
                    // plates never appear alone. On "all" the remaining plates all pass the next
                    // filter, while on "plates" only PREMIUM_IDS plates remain.
                    it.id !in DISCORD_IDS && it.id !in DISNEY_IDS && it.id !in MARVEL_IDS &&
                        it.id !in GANGA_IDS && it.id !in COMIC_LIVE_IDS &&
                        it.id !in GLASS_ICE_IDS
                }
                .filter { category == "all" || it.id in PREMIUM_IDS }
                .forEach { plate ->
                    out.add(
                        StylePack(
                            id = "plate_${plate.id}",
                            label = plate.label,
                            frameId = "",
                            plateId = plate.id,
                            premium = plate.id in PREMIUM_IDS,
                            starsCost = 0,
                            paid = false,
                        ),
                    )
                }
        }
        // Keeps the first pack for each id, so the empty pack stays first and frame packs win over
        // later duplicates. The "plate_" prefix used for "all" and "plates" keeps a plate such as
        // "gold" (id "plate_gold") from colliding with the "gold" frame pack.
        return out.distinctBy { it.id }
    }

    /**
     * Decides whether a pack matches the stored frame and plate ids, treating null as "". The
     * branches are tried in order, so a plate-only pack is tested before the paid rule.
     */
    fun isPackSelected(pack: StylePack, frameId: String?, plateId: String?): Boolean {
        val fid = frameId.orEmpty()
        val pid = plateId.orEmpty()
        val id = pack.id
        return when {
            // The empty pack matches only when no frame and no plate are stored.
            id.isEmpty() -> fid.isEmpty() && pid.isEmpty()
            // A plate-only pack matches on the plate alone, whatever frame is stored. For example,
            // "plate_pill" is selected when plateId is "pill", even alongside frame "gold".
            pack.frameId.isEmpty() && pack.plateId.isNotEmpty() -> pid == pack.plateId
            // A paid pack always has plateId "", so only the frame is compared. For example, frame
            // "dc_sunset" matches that pack whatever plate is stored.
            pack.paid -> fid == pack.frameId // паковый платный id
            // A free frame without its own plate matches on the frame alone. For example, frame
            // "pulse" with any plate selects the "pulse" pack.
            pack.frameId.isNotEmpty() && pack.plateId.isEmpty() ->
                fid == pack.frameId
            // A frame+plate pack needs both ids to match. Frame "bolt" with plate "" does not
            // select the "bolt" pack, while frame "bolt" with plate "bolt" does.
            pack.frameId.isNotEmpty() -> fid == pack.frameId && pid == pack.plateId
            else -> fid == pack.frameId && (pack.plateId.isEmpty() || pid == pack.plateId)
        }
    }

    /**
     * Gives the label for the current frame/plate pair. It rebuilds the full "all" pack list on
     * each call and returns the first non-empty pack that isPackSelected accepts.
     */
    fun selectedPackLabel(frameId: String?, plateId: String?): String {
        // When both ids are null or blank, this returns the "no style" label without building the
        // pack list.
        if (frameId.isNullOrBlank() && plateId.isNullOrBlank()) return "Без оформления"
        // For example, frame "pulse" with a null plate matches the frame-only "pulse" pack and
        // returns "Пульс". A pair that matches no pack falls through to the generic "Оформление"
        // label.
        return stylePacks("all").firstOrNull { isPackSelected(it, frameId, plateId) && it.id.isNotEmpty() }
            ?.label ?: "Оформление"
    }

    /**
     * Only colorFor reads these. Ids are plain colour names and are looked up here only, even
     * where they coincide with frame or plate ids such as "gold".
     */
    val nameColors = listOf(
        NameSwatch("", "По умолчанию", Color.Unspecified),
        NameSwatch("rose", "Роза", Color(0xFFE17076)),
        NameSwatch("orange", "Оранж", Color(0xFFFAA774)),
        NameSwatch("gold", "Золото", Color(0xFFF5C542)),
        NameSwatch("lime", "Лайм", Color(0xFF7BC862)),
        NameSwatch("teal", "Бирюза", Color(0xFF2DD4BF)),
        NameSwatch("sky", "Небо", Color(0xFF65AADD)),
        NameSwatch("violet", "Фиолет", Color(0xFFA695E7)),
        NameSwatch("pink", "Розовый", Color(0xFFEE7AAE)),
        NameSwatch("white", "Белый", Color(0xFFF8FAFC)),
    )

    /**
     * Order matters: stylePacks lists frame packs in this order, and lookups take the first entry
     * with a given id. The leading "" entry is the transparent "no frame" swatch, which frameBrush
     * never reaches because blank ids return null first.
     */
    val frames: List<FrameSwatch> = listOf(
        FrameSwatch("", "Без рамки", SolidColor(Color.Transparent)),
        FrameSwatch("dc_sunset", "Ситх", Brush.sweepGradient(listOf(Color(0xFF7C3AED), Color(0xFFEF4444))), animated = false),
        FrameSwatch("dc_ocean", "X-Wing", Brush.sweepGradient(listOf(Color(0xFF38BDF8), Color(0xFFF97316))), animated = false),
        FrameSwatch("dc_sakura", "Рей", Brush.sweepGradient(listOf(Color(0xFFFBBF24), Color(0xFF2DD4BF))), animated = false),
        FrameSwatch("dc_pulse", "Чубакка", Brush.sweepGradient(listOf(Color(0xFF92400E), Color(0xFFFBBF24))), animated = false),
        FrameSwatch("dc_neon", "Штурмовик", Brush.sweepGradient(listOf(Color(0xFFF8FAFC), Color(0xFF64748B))), animated = false),
        FrameSwatch("dc_frost", "R2-D2", Brush.sweepGradient(listOf(Color(0xFF38BDF8), Color(0xFFF8FAFC))), animated = false),
        FrameSwatch("dc_ember", "Звезда Смерти", Brush.sweepGradient(listOf(Color(0xFF22C55E), Color(0xFF0F172A))), animated = false),
        FrameSwatch("dc_void", "Сокол", Brush.sweepGradient(listOf(Color(0xFF94A3B8), Color(0xFF38BDF8))), animated = false),
        FrameSwatch("dc_aurora", "BB-8", Brush.sweepGradient(listOf(Color(0xFFF97316), Color(0xFFF8FAFC))), animated = false),
        FrameSwatch("dc_crystal", "Йода", Brush.sweepGradient(listOf(Color(0xFF22C55E), Color(0xFFFBBF24))), animated = false),
        FrameSwatch("dc_galaxy", "Мандалорец", Brush.sweepGradient(listOf(Color(0xFF94A3B8), Color(0xFFA855F7))), animated = false),
        FrameSwatch("dc_gold", "Джедай", Brush.sweepGradient(listOf(Color(0xFF38BDF8), Color(0xFF22C55E))), animated = false),
        FrameSwatch("dc_boost", "Кайло Рен", Brush.sweepGradient(listOf(Color(0xFFEF4444), Color(0xFF0F172A))), animated = false),
        FrameSwatch("dc_holo", "Асока", Brush.sweepGradient(listOf(Color(0xFFF97316), Color(0xFF38BDF8))), animated = false),
        FrameSwatch("dc_nitro", "Дарт Вейдер", Brush.sweepGradient(listOf(Color(0xFFEF4444), Color(0xFFFBBF24))), animated = false),
        FrameSwatch("dn_mickey", "Микки", Brush.sweepGradient(listOf(Color(0xFFEF4444), Color(0xFF111827))), animated = false),
        FrameSwatch("dn_stitch", "Стич", Brush.sweepGradient(listOf(Color(0xFF38BDF8), Color(0xFF6366F1))), animated = false),
        FrameSwatch("dn_elsa", "Эльза", Brush.sweepGradient(listOf(Color(0xFFBAE6FD), Color(0xFFF8FAFC))), animated = false),
        FrameSwatch("dn_simba", "Симба", Brush.sweepGradient(listOf(Color(0xFFFBBF24), Color(0xFFF97316))), animated = false),
        FrameSwatch("dn_buzz", "Базз", Brush.sweepGradient(listOf(Color(0xFF22C55E), Color(0xFF3B82F6))), animated = false),
        FrameSwatch("dn_jack", "Джек Воробей", Brush.sweepGradient(listOf(Color(0xFF92400E), Color(0xFFFBBF24))), animated = false),
        FrameSwatch("mv_iron", "Железный чел", Brush.sweepGradient(listOf(Color(0xFFEF4444), Color(0xFFFBBF24))), animated = false),
        FrameSwatch("mv_spidey", "Человек-паук", Brush.sweepGradient(listOf(Color(0xFFEF4444), Color(0xFF2563EB))), animated = false),
        FrameSwatch("mv_thor", "Тор", Brush.sweepGradient(listOf(Color(0xFF38BDF8), Color(0xFFF8FAFC))), animated = false),
        FrameSwatch("mv_loki", "Локи", Brush.sweepGradient(listOf(Color(0xFF22C55E), Color(0xFFFBBF24))), animated = false),
        FrameSwatch("mv_deadpool", "Дэдпул", Brush.sweepGradient(listOf(Color(0xFFEF4444), Color(0xFF111827))), animated = false),
        FrameSwatch("mv_wanda", "Ванда", Brush.sweepGradient(listOf(Color(0xFFEF4444), Color(0xFFA855F7))), animated = false),
        // Ganga — анимированные рамки
        FrameSwatch("gg_chain", "Cuban Gold", Brush.sweepGradient(listOf(Color(0xFFFBBF24), Color(0xFF854D0E))), animated = true),
        FrameSwatch("gg_fedora", "Capo Fedora", Brush.sweepGradient(listOf(Color(0xFF78716C), Color(0xFFFBBF24))), animated = true),
        FrameSwatch("gg_ice", "Iced Out", Brush.sweepGradient(listOf(Color(0xFFBAE6FD), Color(0xFFF8FAFC))), animated = true),
        FrameSwatch("gg_cash", "Cash King", Brush.sweepGradient(listOf(Color(0xFF22C55E), Color(0xFFFBBF24))), animated = true),
        FrameSwatch("gg_cigar", "Capo Smoke", Brush.sweepGradient(listOf(Color(0xFF78716C), Color(0xFFEF4444))), animated = true),
        FrameSwatch("gg_king", "Street King", Brush.sweepGradient(listOf(Color(0xFFFBBF24), Color(0xFF7C3AED))), animated = true),
        // Comic
        FrameSwatch("cl_boom", "Comic Boom", Brush.sweepGradient(listOf(Color(0xFFFACC15), Color(0xFFEF4444))), animated = false),
        FrameSwatch("cl_speed", "Comic Speed", Brush.sweepGradient(listOf(Color(0xFF38BDF8), Color(0xFFF97316))), animated = false),
        FrameSwatch("cl_hero", "Comic Hero", Brush.sweepGradient(listOf(Color(0xFFEF4444), Color(0xFF2563EB))), animated = false),
        FrameSwatch("cl_panel", "Comic Panel", Brush.sweepGradient(listOf(Color(0xFF111827), Color(0xFFF8FAFC))), animated = false),
        FrameSwatch("cl_ink", "Comic Ink", Brush.sweepGradient(listOf(Color(0xFF111827), Color(0xFFA855F7))), animated = false),
        FrameSwatch("gl_crystal", "Crystal Glass", Brush.sweepGradient(listOf(Color(0xFFBAE6FD), Color(0xFFF8FAFC))), animated = true),
        FrameSwatch("gl_frost", "Frost Glass", Brush.sweepGradient(listOf(Color(0xFFE0F2FE), Color(0xFF38BDF8))), animated = true),
        FrameSwatch("gl_liquid", "Liquid Glass", Brush.sweepGradient(listOf(Color(0xFF67E8F9), Color(0xFFA5B4FC))), animated = true),
        FrameSwatch("gl_glacier", "Glacier Glass", Brush.sweepGradient(listOf(Color(0xFFBAE6FD), Color(0xFF64748B))), animated = true),
        FrameSwatch("gl_prism", "Prism Glass", Brush.sweepGradient(listOf(Color(0xFFF0ABFC), Color(0xFF67E8F9))), animated = true),
        FrameSwatch("ic_shard", "Снежинки", Brush.sweepGradient(listOf(Color(0xFFE0F2FE), Color(0xFF38BDF8))), animated = true),
        FrameSwatch("ic_frostbite", "Иней", Brush.sweepGradient(listOf(Color(0xFFBAE6FD), Color(0xFF0EA5E9))), animated = true),
        FrameSwatch("ic_mirror", "Сосульки", Brush.sweepGradient(listOf(Color(0xFF67E8F9), Color(0xFFF8FAFC))), animated = true),
        FrameSwatch("ic_berg", "Пороша", Brush.sweepGradient(listOf(Color(0xFF94A3B8), Color(0xFFE0F2FE))), animated = true),
        FrameSwatch("ic_spectre", "Ледник", Brush.sweepGradient(listOf(Color(0xFFA5B4FC), Color(0xFF67E8F9))), animated = true),
        FrameSwatch("ic_nova", "Метель", Brush.sweepGradient(listOf(Color(0xFFF0F9FF), Color(0xFF38BDF8))), animated = true),
        FrameSwatch("meme_party", "Тусовка", Brush.sweepGradient(listOf(Color(0xFFFDE68A), Color(0xFFF472B6))), animated = false),
        FrameSwatch("meme_pasta", "Паста", Brush.sweepGradient(listOf(Color(0xFFFACC15), Color(0xFFEF4444))), animated = false),
        FrameSwatch("meme_fire", "Огонь", Brush.sweepGradient(listOf(Color(0xFFF97316), Color(0xFFFACC15))), animated = false),
        FrameSwatch("meme_space", "Космос", Brush.sweepGradient(listOf(Color(0xFF7C3AED), Color(0xFF22D3EE))), animated = false),
        FrameSwatch("meme_sweet", "Пончики", Brush.sweepGradient(listOf(Color(0xFFF9A8D4), Color(0xFF67E8F9))), animated = false),
        FrameSwatch("meme_dev", "Разраб", Brush.sweepGradient(listOf(Color(0xFF94A3B8), Color(0xFFFBBF24))), animated = false),
        FrameSwatch("meme_gamer", "Геймерская", Brush.sweepGradient(listOf(Color(0xFFA855F7), Color(0xFF22D3EE))), animated = false),
        FrameSwatch("meme_music", "Музыка", Brush.sweepGradient(listOf(Color(0xFFEC4899), Color(0xFF6366F1))), animated = false),
        FrameSwatch("meme_cats", "Котики и лапки", Brush.sweepGradient(listOf(Color(0xFFF9A8D4), Color(0xFFFBBF24))), animated = false),
        FrameSwatch("meme_travel", "Путешествия", Brush.sweepGradient(listOf(Color(0xFF38BDF8), Color(0xFFFACC15))), animated = false),
        FrameSwatch("meme_food", "Кофе и еда", Brush.sweepGradient(listOf(Color(0xFFF59E0B), Color(0xFFEF4444))), animated = false),
        FrameSwatch("meme_net", "Интернет-мемы", Brush.sweepGradient(listOf(Color(0xFFF97316), Color(0xFFEF4444))), animated = false),
        FrameSwatch("car_sakura", "Сакура", Brush.sweepGradient(listOf(Color(0xFFF472B6), Color(0xFFEF4444))), animated = false),
        FrameSwatch("car_neon", "Неон-сити", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7))), animated = false),
        FrameSwatch("car_pagoda", "Осень", Brush.sweepGradient(listOf(Color(0xFFF97316), Color(0xFFEF4444))), animated = false),
        FrameSwatch("car_drift", "Дрифт", Brush.sweepGradient(listOf(Color(0xFFF97316), Color(0xFFFACC15))), animated = false),
        FrameSwatch("car_track", "Трек", Brush.sweepGradient(listOf(Color(0xFFF8FAFC), Color(0xFFEF4444))), animated = false),
        FrameSwatch("car_winter", "Зима", Brush.sweepGradient(listOf(Color(0xFFBAE6FD), Color(0xFFF8FAFC))), animated = false),
        FrameSwatch("car_rally", "Ралли", Brush.sweepGradient(listOf(Color(0xFF38BDF8), Color(0xFF94A3B8))), animated = false),
        FrameSwatch("car_jdm", "JDM ночь", Brush.sweepGradient(listOf(Color(0xFFA855F7), Color(0xFFF472B6))), animated = false),
        FrameSwatch("car_coast", "Побережье", Brush.sweepGradient(listOf(Color(0xFFEF4444), Color(0xFF38BDF8))), animated = false),
        FrameSwatch("car_snow", "Снег", Brush.sweepGradient(listOf(Color(0xFFE0F2FE), Color(0xFF38BDF8))), animated = false),
        FrameSwatch("car_smoke", "Смок", Brush.sweepGradient(listOf(Color(0xFFA855F7), Color(0xFFF97316))), animated = false),
        FrameSwatch("car_luxury", "Люкс", Brush.sweepGradient(listOf(Color(0xFFFDE68A), Color(0xFF0F0F0F))), animated = false),
        FrameSwatch("gamer_cyber", "Киберспорт", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7))), animated = false),
        FrameSwatch("gamer_rpg", "РПГ", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7))), animated = false),
        FrameSwatch("gamer_space", "Космос", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7))), animated = false),
        FrameSwatch("gamer_br", "Батл-рояль", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7))), animated = false),
        FrameSwatch("gamer_arcade", "Аркада", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7))), animated = false),
        FrameSwatch("gamer_race", "Гонки", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7))), animated = false),
        FrameSwatch("gamer_magic", "Магия", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7))), animated = false),
        FrameSwatch("gamer_setup", "Геймерская", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7))), animated = false),
        FrameSwatch("bolt", "Молния", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFFEF08A))), animated = true),
        FrameSwatch("qubi", "Qubi", Brush.sweepGradient(listOf(Color(0xFF5EEAD4), Color(0xFF99F6E4),)), animated = true),
        FrameSwatch("mist", "Туман", Brush.sweepGradient(listOf(Color(0xFFCBD5E1), Color(0xFFA5B4FC))), animated = true),
        FrameSwatch("cigar", "Сигара", Brush.sweepGradient(listOf(Color(0xFF78350F), Color(0xFFFBBF24))), animated = true),
        FrameSwatch("noir", "Нуар", Brush.sweepGradient(listOf(Color(0xFFE5E5E5), Color(0xFF525252))), animated = true),
        FrameSwatch("qubi_glow", "Qubi glow", Brush.sweepGradient(listOf(Color(0xFF2DD4BF), Color(0xFF67E8F9))), animated = true),
        FrameSwatch("bubble", "Пузыри", Brush.sweepGradient(listOf(Color(0xFF67E8F9), Color(0xFFFFFFFF))), animated = true),
        FrameSwatch("hairdresser", "Парикмахер", Brush.sweepGradient(listOf(Color(0xFFF9A8D4), Color(0xFFE8B86D))), animated = true),
        FrameSwatch("nails", "Маникюр", Brush.sweepGradient(listOf(Color(0xFFF472B6), Color(0xFFC084FC))), animated = true),
        FrameSwatch("barber", "Барбер", Brush.sweepGradient(listOf(Color(0xFF0F0F0F), Color(0xFFFDE68A))), animated = true),
        FrameSwatch("barista", "Бариста", Brush.sweepGradient(listOf(Color(0xFF78350F), Color(0xFFF5E6D3))), animated = true),
        FrameSwatch("doctor", "Врач", Brush.sweepGradient(listOf(Color(0xFF2DD4BF), Color(0xFF67E8F9))), animated = true),
        FrameSwatch("auto", "Авто", Brush.sweepGradient(listOf(Color(0xFF64748B), Color(0xFF94A3B8))), animated = true),
        FrameSwatch("gold", "Золото", Brush.sweepGradient(listOf(Color(0xFFFDE68A), Color(0xFFD97706), Color(0xFFFDE68A)))),
        FrameSwatch("neon", "Неон", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7), Color(0xFF22D3EE)))),
        FrameSwatch("pulse", "Пульс", Brush.sweepGradient(listOf(Color(0xFFFB7185), Color(0xFFF43F5E), Color(0xFFFB7185)))),
        FrameSwatch("ember", "Жар", Brush.sweepGradient(listOf(Color(0xFFFDBA74), Color(0xFFEA580C), Color(0xFFFDBA74)))),
        FrameSwatch("ice", "Лёд", Brush.sweepGradient(listOf(Color(0xFFBAE6FD), Color(0xFF38BDF8), Color(0xFFE0E7FF), Color(0xFFBAE6FD)))),
        FrameSwatch("aura", "Аура", Brush.sweepGradient(listOf(Color(0xFF67E8F9), Color(0xFFC4B5FD), Color(0xFFF9A8D4), Color(0xFF67E8F9))), animated = true),
        FrameSwatch("spark", "Искры", Brush.sweepGradient(listOf(Color(0xFFFFF7ED), Color(0xFFFBBF24), Color(0xFFFB7185), Color(0xFFFFF7ED))), animated = true),
        FrameSwatch("plasma", "Плазма", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7), Color(0xFFEC4899), Color(0xFF22D3EE))), animated = true),
        FrameSwatch("hearts", "Сердца", Brush.sweepGradient(listOf(Color(0xFFFB7185), Color(0xFFF472B6), Color(0xFFFB7185))), animated = true),
        FrameSwatch("rainbow", "Радуга", Brush.sweepGradient(listOf(
            Color(0xFFEF4444), Color(0xFFF59E0B), Color(0xFFEAB308), Color(0xFF22C55E),
            Color(0xFF06B6D4), Color(0xFF3B82F6), Color(0xFFA855F7), Color(0xFFEC4899), Color(0xFFEF4444)
        )), animated = true),
        FrameSwatch("comet", "Комета", Brush.sweepGradient(listOf(Color(0xFFFEF08A), Color(0xFFFACC15), Color(0xFF38BDF8), Color(0xFFA855F7), Color(0xFFFEF08A))), animated = true),
        FrameSwatch("halo", "Ореол", Brush.sweepGradient(listOf(Color(0xFF67E8F9), Color(0xFFC4B5FD), Color(0xFFF9A8D4), Color(0xFF67E8F9))), animated = true),
        FrameSwatch("stardust", "Звёзды", Brush.sweepGradient(listOf(Color(0xFFFFF7ED), Color(0xFFFBBF24), Color(0xFFFB7185), Color(0xFFFFF7ED))), animated = true),
        FrameSwatch("vortex", "Вихрь", Brush.sweepGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7), Color(0xFFEC4899), Color(0xFF22D3EE))), animated = true),
    )

    /**
     * Paired with frames by id. stylePacks attaches a plate to a free frame only when an entry
     * with the same id exists here. The leading "" entry is skipped everywhere by the non-empty
     * and blank checks.
     */
    val namePlates: List<PlateSwatch> = listOf(
        PlateSwatch("", "Без плашки"),
        PlateSwatch("dc_sunset", "Ситх", animated = true),
        PlateSwatch("dc_ocean", "X-Wing", animated = true),
        PlateSwatch("dc_sakura", "Рей", animated = true),
        PlateSwatch("dc_pulse", "Чубакка", animated = true),
        PlateSwatch("dc_neon", "Штурмовик", animated = true),
        PlateSwatch("dc_frost", "R2-D2", animated = true),
        PlateSwatch("dc_ember", "Звезда Смерти", animated = true),
        PlateSwatch("dc_void", "Сокол", animated = true),
        PlateSwatch("dc_aurora", "BB-8", animated = true),
        PlateSwatch("dc_crystal", "Йода", animated = true),
        PlateSwatch("dc_galaxy", "Мандалорец", animated = true),
        PlateSwatch("dc_gold", "Джедай", animated = true),
        PlateSwatch("dc_boost", "Кайло Рен", animated = true),
        PlateSwatch("dc_holo", "Асока", animated = true),
        PlateSwatch("dc_nitro", "Дарт Вейдер", animated = true),
        PlateSwatch("cloud", "Облака", animated = true),
        PlateSwatch("bolt", "Молния", animated = true),
        PlateSwatch("storm", "Шторм", animated = true),
        PlateSwatch("thunder", "Гроза", animated = true),
        PlateSwatch("capo", "Капо", animated = true),
        PlateSwatch("qubi", "Qubi", animated = true),
        PlateSwatch("mist", "Туман", animated = true),
        PlateSwatch("cigar", "Сигара", animated = true),
        PlateSwatch("noir", "Нуар", animated = true),
        PlateSwatch("qubi_glow", "Qubi glow", animated = true),
        PlateSwatch("bubble", "Пузыри", animated = true),
        PlateSwatch("hairdresser", "Парикмахер", animated = true),
        PlateSwatch("nails", "Маникюр", animated = true),
        PlateSwatch("barber", "Барбер", animated = true),
        PlateSwatch("barista", "Бариста", animated = true),
        PlateSwatch("doctor", "Врач", animated = true),
        PlateSwatch("auto", "Авто", animated = true),
        PlateSwatch("pill", "Стекло", animated = false),
        PlateSwatch("ribbon", "Лента", animated = false),
        PlateSwatch("neon", "Неон", animated = false),
        PlateSwatch("gold", "Премиум", animated = false),
        PlateSwatch("stamp", "Штамп", animated = false),
        PlateSwatch("aurora", "Аврора", animated = false),
        PlateSwatch("ticket", "Билет", animated = false),
        PlateSwatch("pixel", "Пиксель", animated = false),
        PlateSwatch("aura", "Аура", animated = true),
        PlateSwatch("spark", "Искры", animated = true),
        PlateSwatch("plasma", "Плазма", animated = true),
        PlateSwatch("hearts", "Сердца", animated = true),
        PlateSwatch("rainbow", "Радуга", animated = true),
        PlateSwatch("comet", "Комета", animated = true),
        PlateSwatch("halo", "Ореол", animated = true),
        PlateSwatch("stardust", "Звёзды", animated = true),
        PlateSwatch("vortex", "Вихрь", animated = true),
    )

    /**
     * Read only by isPulseContour. Any id listed here answers true whether or not it exists in
     * frames or namePlates.
     */
    private val PULSE_CONTOUR_IDS = setOf(
        "rainbow", "comet", "halo", "stardust", "vortex",
        "cloud", "mist", "thunder", "storm", "capo", "cigar", "noir", "qubi", "qubi_glow", "bubble",
        "hairdresser", "nails", "barber", "barista", "doctor", "auto",
        "comic_boom", "comic_dots", "comic_panel", "comic_hero", "comic_speed", "comic_ink",
    )

    /**
     * Null, blank and unknown ids give null. So does the "" default swatch, because its
     * Color.Unspecified is filtered out. "gold" gives that swatch's colour.
     */
    fun colorFor(id: String?): Color? =
        if (id.isNullOrBlank()) null else nameColors.firstOrNull { it.id == id }?.color
            ?.takeUnless { it == Color.Unspecified }

    /**
     * Null or blank gives null, as does an id missing from frames. Plate ids that also exist as
     * frames (for example the dc_ ids or "gold") get the frame's brush here.
     */
    fun frameBrush(id: String?): Brush? =
        if (id.isNullOrBlank()) null else frames.firstOrNull { it.id == id }?.brush

    /**
     * True only for a frame swatch created with animated = true. Frames that omit the argument,
     * such as "gold" or "ice", and unknown ids give false.
     */
    fun isAnimatedFrame(id: String?): Boolean {
        if (id.isNullOrBlank()) return false
        return frames.firstOrNull { it.id == id }?.animated == true
    }

    /** Локальный PNG рамки из res/drawable */
    fun illustratedFrameRes(id: String?): Int? = when (id) {
        "dc_sunset" -> R.drawable.cosmetic_frame_dc_sunset
        "dc_ocean" -> R.drawable.cosmetic_frame_dc_ocean
        "dc_sakura" -> R.drawable.cosmetic_frame_dc_sakura
        "dc_pulse" -> R.drawable.cosmetic_frame_dc_pulse
        "dc_neon" -> R.drawable.cosmetic_frame_dc_neon
        "dc_frost" -> R.drawable.cosmetic_frame_dc_frost
        "dc_ember" -> R.drawable.cosmetic_frame_dc_ember
        "dc_void" -> R.drawable.cosmetic_frame_dc_void
        "dc_aurora" -> R.drawable.cosmetic_frame_dc_aurora
        "dc_crystal" -> R.drawable.cosmetic_frame_dc_crystal
        "dc_galaxy" -> R.drawable.cosmetic_frame_dc_galaxy
        "dc_gold" -> R.drawable.cosmetic_frame_dc_gold
        "dc_boost" -> R.drawable.cosmetic_frame_dc_boost
        "dc_holo" -> R.drawable.cosmetic_frame_dc_holo
        "dc_nitro" -> R.drawable.cosmetic_frame_dc_nitro
        "dn_stitch" -> R.drawable.cosmetic_frame_dn_stitch
        "dn_elsa" -> R.drawable.cosmetic_frame_dn_elsa
        "comic_boom" -> R.drawable.cosmetic_frame_comic_boom
        "comic_dots" -> R.drawable.cosmetic_frame_comic_dots
        "comic_panel" -> R.drawable.cosmetic_frame_comic_panel
        "comic_hero" -> R.drawable.cosmetic_frame_comic_hero
        "comic_speed" -> R.drawable.cosmetic_frame_comic_speed
        "comic_ink" -> R.drawable.cosmetic_frame_comic_ink
        "meme_party" -> R.drawable.cosmetic_frame_meme_party
        "meme_pasta" -> R.drawable.cosmetic_frame_meme_pasta
        "meme_fire" -> R.drawable.cosmetic_frame_meme_fire
        "meme_space" -> R.drawable.cosmetic_frame_meme_space
        "meme_sweet" -> R.drawable.cosmetic_frame_meme_sweet
        "meme_dev" -> R.drawable.cosmetic_frame_meme_dev
        "meme_gamer" -> R.drawable.cosmetic_frame_meme_gamer
        "meme_music" -> R.drawable.cosmetic_frame_meme_music
        "meme_cats" -> R.drawable.cosmetic_frame_meme_cats
        "meme_travel" -> R.drawable.cosmetic_frame_meme_travel
        "meme_food" -> R.drawable.cosmetic_frame_meme_food
        "meme_net" -> R.drawable.cosmetic_frame_meme_net
        "car_sakura" -> R.drawable.cosmetic_frame_car_sakura
        "car_neon" -> R.drawable.cosmetic_frame_car_neon
        "car_pagoda" -> R.drawable.cosmetic_frame_car_pagoda
        "car_drift" -> R.drawable.cosmetic_frame_car_drift
        "car_track" -> R.drawable.cosmetic_frame_car_track
        "car_winter" -> R.drawable.cosmetic_frame_car_winter
        "car_rally" -> R.drawable.cosmetic_frame_car_rally
        "car_jdm" -> R.drawable.cosmetic_frame_car_jdm
        "car_coast" -> R.drawable.cosmetic_frame_car_coast
        "car_snow" -> R.drawable.cosmetic_frame_car_snow
        "car_smoke" -> R.drawable.cosmetic_frame_car_smoke
        "car_luxury" -> R.drawable.cosmetic_frame_car_luxury
        "gamer_cyber" -> R.drawable.cosmetic_frame_gamer_cyber
        "gamer_rpg" -> R.drawable.cosmetic_frame_gamer_rpg
        "gamer_space" -> R.drawable.cosmetic_frame_gamer_space
        "gamer_br" -> R.drawable.cosmetic_frame_gamer_br
        "gamer_arcade" -> R.drawable.cosmetic_frame_gamer_arcade
        "gamer_race" -> R.drawable.cosmetic_frame_gamer_race
        "gamer_magic" -> R.drawable.cosmetic_frame_gamer_magic
        "gamer_setup" -> R.drawable.cosmetic_frame_gamer_setup
        "bolt" -> R.drawable.cosmetic_frame_bolt
        "qubi" -> R.drawable.cosmetic_frame_qubi
        "mist" -> R.drawable.cosmetic_frame_mist
        "cigar" -> R.drawable.cosmetic_frame_cigar
        "noir" -> R.drawable.cosmetic_frame_noir
        "qubi_glow" -> R.drawable.cosmetic_frame_qubi_glow
        "bubble" -> R.drawable.cosmetic_frame_bubble
        "hairdresser" -> R.drawable.cosmetic_frame_hairdresser
        "nails" -> R.drawable.cosmetic_frame_nails
        "barber" -> R.drawable.cosmetic_frame_barber
        "barista" -> R.drawable.cosmetic_frame_barista
        "doctor" -> R.drawable.cosmetic_frame_doctor
        "auto" -> R.drawable.cosmetic_frame_auto
        else -> null
    }

    /**
     * True when the frame should be drawn from the remote image. A frame with a bundled drawable
     * in illustratedFrameRes is excluded first, so bundled art takes priority over a download.
     */
    fun usesRemoteFrameOverlay(id: String?): Boolean {
        val fid = id?.trim().orEmpty()
        if (fid.isEmpty()) return false
        // For example, "dc_sunset" and "dn_stitch" have bundled drawables and return false here,
        // while "dn_mickey" and "gg_chain" go on to the overlay set and return true.
        if (illustratedFrameRes(fid) != null) return false
        // Ids outside the seven priced collections, such as "gold" or "meme_fire", give false.
        return fid in FRAME_IMG_OVERLAY
    }

    /**
     * Null or blank ids give false before the set lookup. isCarFrame on the next line works the
     * same way.
     */
    fun isMemeFrame(id: String?): Boolean = !id.isNullOrBlank() && id in MEME_IDS
    fun isCarFrame(id: String?): Boolean = !id.isNullOrBlank() && id in CAR_IDS
    /** Иллюстрированная рамка с областью вырезки под аватар */
    fun isHoleIllustratedFrame(id: String?): Boolean =
        isMemeFrame(id) || isCarFrame(id) ||
            (!id.isNullOrBlank() && (
                id in GAMER_IDS || id in DISCORD_IDS || id in DISNEY_IDS ||
                    id in MARVEL_IDS || id in GANGA_IDS || id in COMIC_LIVE_IDS ||
                    id in GLASS_ICE_IDS
                ))

    /** Масштаб фото внутри рамки */
    fun illustratedPhotoScale(id: String?): Float =
        when {
            // The gamer check must come before the general hole test, because gamer ids also pass
            // isHoleIllustratedFrame and would otherwise get 0.70. "gamer_rpg" gives 0.65.
            !id.isNullOrBlank() && id in GAMER_IDS -> 0.65f
            // Meme, car and priced-collection frames give 0.70, for example "meme_fire" or
            // "dc_gold". Everything else, including null and "gold", gives 0.86.
            isHoleIllustratedFrame(id) -> 0.70f
            else -> 0.86f
        }

    fun illustratedFrameDrawScale(id: String?): Float = if (isHoleIllustratedFrame(id)) 1f else 1f

    /** PNG плашки из res/drawable */
    fun illustratedPlateRes(id: String?): Int? = when (id) {
        "hairdresser" -> R.drawable.cosmetic_plate_hairdresser
        "barber" -> R.drawable.cosmetic_plate_barber
        "barista" -> R.drawable.cosmetic_plate_barista
        "bubble" -> R.drawable.cosmetic_plate_bubble
        "doctor" -> R.drawable.cosmetic_plate_doctor
        "auto" -> R.drawable.cosmetic_plate_auto
        "bolt" -> R.drawable.cosmetic_plate_bolt
        "cigar" -> R.drawable.cosmetic_plate_cigar
        "noir" -> R.drawable.cosmetic_plate_noir
        "mist" -> R.drawable.cosmetic_plate_mist
        "qubi" -> R.drawable.cosmetic_plate_qubi
        "qubi_glow" -> R.drawable.cosmetic_plate_qubi_glow
        "nails" -> R.drawable.cosmetic_plate_nails
        "comic_boom" -> R.drawable.cosmetic_plate_comic_boom
        "comic_dots" -> R.drawable.cosmetic_plate_comic_dots
        "comic_panel" -> R.drawable.cosmetic_plate_comic_panel
        "comic_hero" -> R.drawable.cosmetic_plate_comic_hero
        "comic_speed" -> R.drawable.cosmetic_plate_comic_speed
        "comic_ink" -> R.drawable.cosmetic_plate_comic_ink
        else -> null
    }

    /**
     * Null or blank gives false. Otherwise this is a plain membership test on PULSE_CONTOUR_IDS.
     */
    fun isPulseContour(id: String?): Boolean =
        !id.isNullOrBlank() && id in PULSE_CONTOUR_IDS

    /**
     * True for a non-blank id whose frame swatch is animated, unless isSpinFrame claims it.
     */
    fun isContourFrame(id: String?): Boolean =
        !id.isNullOrBlank() && isAnimatedFrame(id) && !isSpinFrame(id)

    fun isSpinFrame(id: String?): Boolean = false

    /**
     * Mirrors isAnimatedFrame but searches namePlates. For example, "bolt" gives true, and "pill"
     * or an id that exists only as a frame gives false.
     */
    fun isAnimatedPlate(id: String?): Boolean {
        if (id.isNullOrBlank()) return false
        return namePlates.firstOrNull { it.id == id }?.animated == true
    }

    fun isSpinPlate(id: String?): Boolean = false

    /**
     * Builds the decoration for a name plate. Within each chain, clip comes before background so
     * the fill takes the shape, and padding comes last so the content sits inside the decorated
     * area. A null, blank or unknown id gets the bare Modifier.
     */
    fun plateModifier(plateId: String?): Modifier {
        if (plateId.isNullOrBlank()) return Modifier
        // A 999.dp corner radius is far larger than any plate. Compose reduces it to fit the size,
        // which gives fully rounded capsule ends.
        val chip = RoundedCornerShape(999.dp)
        // The branches cover animated plates, which get a shared dark chip, and then one branch
        // per static plate id. Any other id, including the dc_ plates, returns the bare Modifier.
        return when (plateId) {
            // Анимированные плашки: только чип-подложка
            "thunder","mist","bolt","qubi","capo","cigar","noir","bubble","auto","doctor","hairdresser","barista","barber","nails",
            "hearts","plasma","vortex","qubi_glow","aura","halo","cloud","comet","spark","storm","rainbow","stardust" -> Modifier
                .clip(chip)
                .background(Color(0xFF0E1621).copy(alpha = 0.72f))
                .padding(horizontal = 10.dp, vertical = 7.dp)
            "pill" -> Modifier
                .clip(chip)
                .background(Color.White.copy(alpha = 0.14f))
                .border(1.dp, Color.White.copy(alpha = 0.28f), chip)
                .padding(horizontal = 10.dp, vertical = 7.dp)
            "ribbon" -> Modifier
                .clip(ribbonShape())
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xFFE11D48), Color(0xFFFB7185), Color(0xFFE11D48)),
                    ),
                )
                .padding(horizontal = 14.dp, vertical = 7.dp)
            "gold" -> Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFFFDE68A), Color(0xFFD97706), Color(0xFFFBBF24))))
                .border(1.dp, Color(0xFFF59E0B), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 7.dp)
            "neon" -> Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF0B1220))
                .border(1.5.dp, Brush.horizontalGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7))), RoundedCornerShape(8.dp))
                .shadow(10.dp, RoundedCornerShape(8.dp), spotColor = Color(0x88A855F7), ambientColor = Color(0x8822D3EE))
                .padding(horizontal = 10.dp, vertical = 7.dp)
            "pixel" -> Modifier
                .background(Color(0xFF111827))
                .drawBehind {
                    // Draws a checkerboard behind the content. Each square is s pixels wide, in
                    // raw pixels rather than dp, so the squares get smaller on denser screens.
                    val s = 6f
                    var x = 0f
                    // toggle flips after every column, so each column starts its pattern on the
                    // opposite square from the column before.
                    var toggle = false
                    while (x < size.width) {
                        var y = 0f
                        // row flips after every square down the column. Combined with toggle, this
                        // gives a tinted square at (0,0), a clear one at (0,6) and a clear one at
                        // (6,0).
                        var row = toggle
                        while (y < size.height) {
                            if (row) drawRect(Color(0xFF5BC9DD).copy(alpha = 0.18f), Offset(x, y), androidx.compose.ui.geometry.Size(s, s))
                            y += s; row = !row
                        }
                        x += s; toggle = !toggle
                    }
                }
                .padding(horizontal = 10.dp, vertical = 7.dp)
            "ticket" -> Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF1E293B))
                .border(1.dp, Color(0xFF94A3B8), RoundedCornerShape(6.dp))
                .drawBehind {
                    // Punches two 5 px dark circles, centred on the top edge, so each shows as a
                    // half-circle notch. On a 200 px wide plate they sit at x 44 and x 156.
                    val hole = 5f
                    drawCircle(Color(0xFF0A0F16), hole, Offset(size.width * 0.22f, 0f))
                    drawCircle(Color(0xFF0A0F16), hole, Offset(size.width * 0.78f, 0f))
                }
                .padding(horizontal = 12.dp, vertical = 7.dp)
            "stamp" -> Modifier
                .drawBehind {
                    // Draws perforation dots with a 4 px radius every 12 px along all four edges,
                    // centred on the edge lines. There is no clip on this branch, so half of each
                    // dot falls outside the plate.
                    val d = 4f; val s = 12f; var y = 0f
                    while (y < size.height) {
                        // The left and right columns are drawn in one loop, stepping down the
                        // height. The next loop draws the top and bottom rows across the width.
                        drawCircle(Color(0xFF0F1520), d, Offset(0f, y)); drawCircle(Color(0xFF0F1520), d, Offset(size.width, y)); y += s
                    }
                    var x = 0f
                    while (x < size.width) {
                        drawCircle(Color(0xFF0F1520), d, Offset(x, 0f)); drawCircle(Color(0xFF0F1520), d, Offset(x, size.height)); x += s
                    }
                }
                .padding(horizontal = 10.dp, vertical = 7.dp)
            "aurora" -> Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.horizontalGradient(listOf(Color(0x5522D3EE), Color(0x55A855F7), Color(0x55FB7185), Color(0x5522D3EE))))
                .border(1.2.dp, Brush.horizontalGradient(listOf(Color(0xFF22D3EE), Color(0xFFA855F7), Color(0xFFFB7185))), RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 7.dp)
            else -> Modifier
        }
    }

    /**
     * Plate styling for call screens. It builds on plateModifier but gives plates that share an id
     * with a frame a capsule bordered by that frame's brush.
     */
    fun callPlateModifier(plateId: String?): Modifier {
        if (plateId.isNullOrBlank()) return Modifier
        // Looks up the plate id among frames on purpose. A plate reuses a frame's colours only
        // when the ids match, for example "dc_sunset" or "gold".
        val frameBrush = frameBrush(plateId)
        val plateMod = plateModifier(plateId)
        // With no matching frame and no bundled plate art, the plain plateModifier result is
        // returned. For example, "pill" or "ticket" look the same as elsewhere.
        if (frameBrush == null && illustratedPlateRes(plateId) == null) return plateMod
        // Иллюстрированная плашка — без pill-фона и обводки
        if (illustratedPlateRes(plateId) != null) return plateMod
        // This point is reached only when a same-id frame brush exists and there is no bundled
        // plate. plateMod is then not used, so "gold" gets a translucent capsule instead of its
        // own gold panel.
        val plate = RoundedCornerShape(999.dp)
        return Modifier
            .clip(plate)
            .background(Color.White.copy(alpha = 0.14f))
            .then(
                if (frameBrush != null) {
                    // The border is 2 dp wide and painted with the frame's sweep gradient. For
                    // "dc_sunset" it sweeps between that frame's two colours.
                    Modifier.border(2.dp, frameBrush, plate)
                } else {
                    Modifier.border(1.dp, Color.White.copy(alpha = 0.35f), plate)
                },
            )
            .padding(horizontal = 12.dp, vertical = 8.dp)
    }
}
