/*
 * Holds a fixed, in-memory catalog of chat gifts as GiftCatalogItemDto values. Each entry carries
 * a key, a display title, an emoji, an accent hex color, a boolean passed as false, an image path
 * and a price in stars. The public items list is filled on first access to the object, and the
 * private helpers anim and car are called while that list literal is evaluated. anim turns a key
 * into a relative image path, and car builds brand-car entries whose keys carry the carbrand_
 * prefix so that anim routes them to the cars folder. No call order is needed beyond reading
 * items.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.GiftCatalogItemDto

/**
 * As a Kotlin object this has one shared instance per class loader, and items is computed during
 * its initialization, so anim and car must not rely on any other state of the object. Titles
 * repeat across entries: Мазда for mazda and mazda6, Цепь for chains and bearchain, Лист for
 * bearleafweed and vibeleaf. Only the key tells those entries apart, so match gifts by key rather
 * than by title. To add a gift, append a constructor call or a car() call with a key not already
 * in the list; code that shows the list in order sees the new entry at that position.
 */
object GiftCatalogFallback {
    /**
     * Built once, when the object is first accessed, in the order written. The comment headings
     * only group the source and are not stored anywhere. Prices range from 20 to 1000 stars. Every
     * entry that sets editionMax also sets remaining to the same number, so each limited gift
     * starts fully in stock. Entries without these arguments take the constructor defaults.
     * supercar, carkeys and wheel are built directly rather than through car(). Their keys lack
     * the "carbrand_" prefix, so their images come from the top-level gifts folder and they keep
     * their own prices instead of 300.
     */
    val items: List<GiftCatalogItemDto> = listOf(
        // Classic
        GiftCatalogItemDto("heart", "Сердце", "❤️", "#FB7185", false, animUrl = anim("heart"), starsCost = 20),
        GiftCatalogItemDto("rings", "Кольца", "💍", "#F472B6", false, animUrl = anim("rings"), starsCost = 35),
        GiftCatalogItemDto("kiss", "Поцелуй", "💋", "#F43F5E", false, animUrl = anim("kiss"), starsCost = 25),
        GiftCatalogItemDto("hug", "Обнимашки", "🤗", "#FB7185", false, animUrl = anim("hug"), starsCost = 30),
        GiftCatalogItemDto("teddy", "Мишка", "🧸", "#C48C5A", false, animUrl = anim("teddy"), starsCost = 45),
        GiftCatalogItemDto("rose", "Роза", "🌹", "#E11D48", false, animUrl = anim("rose"), starsCost = 40),
        GiftCatalogItemDto("cheers", "Тост", "🥂", "#A78BFA", false, animUrl = anim("cheers"), starsCost = 30),
        GiftCatalogItemDto("balloon", "Шарик", "🎈", "#38BDF8", false, animUrl = anim("balloon"), starsCost = 20),
        GiftCatalogItemDto("highfive", "Дай пять", "🙌", "#34D399", false, animUrl = anim("highfive"), starsCost = 25),
        GiftCatalogItemDto("coffee", "Кофе", "☕", "#F8FAFC", false, animUrl = anim("coffee"), starsCost = 20),
        GiftCatalogItemDto("wave", "Привет", "👋", "#2AABEE", false, animUrl = anim("wave"), starsCost = 20),
        GiftCatalogItemDto("crown", "Корона", "👑", "#F59E0B", false, animUrl = anim("crown"), starsCost = 80),
        GiftCatalogItemDto("star", "Звезда", "⭐", "#38BDF8", false, animUrl = anim("star"), starsCost = 50),
        GiftCatalogItemDto("fire", "Огонь", "🔥", "#F97316", false, animUrl = anim("fire"), starsCost = 40),
        GiftCatalogItemDto("bolt", "Молния", "⚡", "#FACC15", false, animUrl = anim("bolt"), starsCost = 35),
        GiftCatalogItemDto("rocket", "Ракета", "🚀", "#38BDF8", false, animUrl = anim("rocket"), starsCost = 60),
        GiftCatalogItemDto("party", "Праздник", "🎉", "#A855F7", false, animUrl = anim("party"), starsCost = 45),
        GiftCatalogItemDto("chains", "Цепь", "🔗", "#FACC15", false, animUrl = anim("chains"), starsCost = 70),
        GiftCatalogItemDto("diamond", "Бриллиант", "💎", "#93C5FD", false, animUrl = anim("diamond"), starsCost = 100),
        GiftCatalogItemDto("cash", "Кэш", "💵", "#4ADE80", false, animUrl = anim("cash"), starsCost = 55),
        GiftCatalogItemDto("shades", "Очки", "🕶️", "#94A3B8", false, animUrl = anim("shades"), starsCost = 50),
        GiftCatalogItemDto("blunt", "Кайф", "🚬", "#A3E635", false, animUrl = anim("blunt"), starsCost = 65),
        // Cars
        GiftCatalogItemDto("supercar", "Суперкар", "🏎️", "#F87171", false, animUrl = anim("supercar"), starsCost = 90),
        GiftCatalogItemDto("carkeys", "Ключи", "🔑", "#CBD5E1", false, animUrl = anim("carkeys"), starsCost = 40),
        GiftCatalogItemDto("wheel", "Диски", "🛞", "#E2E8F0", false, animUrl = anim("wheel"), starsCost = 45),
        car("mercedes", "Мерс", "#C0C0C0"),
        car("bmw", "Бэха", "#1E3A8A"),
        car("audi", "Ауди", "#111827"),
        car("toyota", "Тойота", "#DC2626"),
        car("honda", "Хонда", "#EF4444"),
        car("mazda", "Мазда", "#B91C1C"),
        car("nissan", "Ниссан", "#0F172A"),
        car("lexus", "Лексус", "#78716C"),
        car("porsche", "Порше", "#F59E0B"),
        car("ferrari", "Феррари", "#DC2626"),
        car("lambo", "Ламба", "#FBBF24"),
        car("bentley", "Бентли", "#365314"),
        car("rolls", "Роллс", "#1F2937"),
        car("mustang", "Мустанг", "#B91C1C"),
        car("camaro", "Камаро", "#FACC15"),
        car("dodge", "Додж", "#7F1D1D"),
        car("jeep", "Джип", "#166534"),
        car("landrover", "Ленд", "#365314"),
        car("range", "Рендж", "#111827"),
        car("vw", "Фолькс", "#1D4ED8"),
        car("hyundai", "Хёндай", "#0369A1"),
        car("kia", "Киа", "#0EA5E9"),
        car("subaru", "Субару", "#1E40AF"),
        car("mitsubishi", "Мitsu", "#DC2626"),
        car("volvo", "Вольво", "#1E3A8A"),
        car("tesla", "Тесла", "#EF4444"),
        car("infiniti", "Инфинити", "#334155"),
        car("cadillac", "Кадиллак", "#A8A29E"),
        car("chevrolet", "Шевроле", "#FACC15"),
        car("ford", "Форд", "#1D4ED8"),
        car("mazda6", "Мазда", "#111827"),
        car("civic07", "Цивик", "#374151"),
        // Cards
        GiftCatalogItemDto("blackcard", "Black Card", "💳", "#111827", false, animUrl = anim("blackcard"), starsCost = 25),
        GiftCatalogItemDto("goldcard", "Gold Card", "🥇", "#F59E0B", false, animUrl = anim("goldcard"), starsCost = 30),
        GiftCatalogItemDto("platinum", "Platinum", "⬜", "#E2E8F0", false, animUrl = anim("platinum"), starsCost = 28),
        GiftCatalogItemDto("vippass", "VIP Pass", "🎫", "#FBBF24", false, animUrl = anim("vippass"), starsCost = 30),
        GiftCatalogItemDto("unlimited", "Unlimited", "♾️", "#0F172A", false, animUrl = anim("unlimited"), starsCost = 35),
        GiftCatalogItemDto("rosegold", "Rose Gold", "💝", "#FB7185", false, animUrl = anim("rosegold"), starsCost = 22),
        // Casino
        GiftCatalogItemDto("chips", "Фишки", "🪙", "#FACC15", false, animUrl = anim("chips"), starsCost = 20),
        GiftCatalogItemDto("dice", "Кости", "🎲", "#111827", false, animUrl = anim("dice"), starsCost = 20),
        GiftCatalogItemDto("roulette", "Рулетка", "🎡", "#DC2626", false, animUrl = anim("roulette"), starsCost = 25),
        GiftCatalogItemDto("jackpot", "Джекпот", "🎰", "#F59E0B", false, animUrl = anim("jackpot"), starsCost = 30),
        GiftCatalogItemDto("poker", "Покер", "🃏", "#22C55E", false, animUrl = anim("poker"), starsCost = 22),
        GiftCatalogItemDto("acechip", "Туз-фишка", "♠️", "#0F172A", false, animUrl = anim("acechip"), starsCost = 20),
        // Gear / money
        GiftCatalogItemDto("briefcase", "Чемодан", "💼", "#1E293B", false, animUrl = anim("briefcase"), starsCost = 25),
        GiftCatalogItemDto("goldbars", "Слитки", "🟨", "#F59E0B", false, animUrl = anim("goldbars"), starsCost = 30),
        GiftCatalogItemDto("moneyfan", "Веер кэша", "💵", "#4ADE80", false, animUrl = anim("moneyfan"), starsCost = 20),
        GiftCatalogItemDto("moneybag", "Мешок $", "💰", "#22C55E", false, animUrl = anim("moneybag"), starsCost = 20),
        GiftCatalogItemDto("vault", "Сейф", "🏦", "#64748B", false, animUrl = anim("vault"), starsCost = 28),
        GiftCatalogItemDto("cashstack", "Пачки", "📦", "#16A34A", false, animUrl = anim("cashstack"), starsCost = 22),
        // Bear pack
        GiftCatalogItemDto("bearcigar", "Босс", "🐻", "#78350F", false, animUrl = anim("bearcigar"), starsCost = 350),
        GiftCatalogItemDto("bearcash", "Кэш-мишка", "💵", "#22C55E", false, animUrl = anim("bearcash"), starsCost = 220),
        GiftCatalogItemDto("bearcrown", "Король", "👑", "#F59E0B", false, animUrl = anim("bearcrown"), starsCost = 400),
        GiftCatalogItemDto("bearshades", "Крутой", "🕶️", "#64748B", false, animUrl = anim("bearshades"), starsCost = 180),
        GiftCatalogItemDto("bearchain", "Цепь", "🔗", "#FACC15", false, animUrl = anim("bearchain"), starsCost = 250),
        GiftCatalogItemDto("bearchamp", "Шампанское", "🍾", "#A78BFA", false, animUrl = anim("bearchamp"), starsCost = 280),
        GiftCatalogItemDto("beardice", "Удача", "🎲", "#DC2626", false, animUrl = anim("beardice"), starsCost = 150),
        GiftCatalogItemDto("bearcar", "Тачка", "🏎️", "#F87171", false, animUrl = anim("bearcar"), starsCost = 320),
        GiftCatalogItemDto("bearthrone", "Трон", "🪑", "#FBBF24", false, animUrl = anim("bearthrone"), starsCost = 450),
        GiftCatalogItemDto("beargold", "Золото", "🟨", "#EAB308", false, animUrl = anim("beargold"), starsCost = 380, editionMax = 15, remaining = 15),
        GiftCatalogItemDto("bearchill", "Чилл", "🍃", "#22C55E", false, animUrl = anim("bearchill"), starsCost = 200, editionMax = 15, remaining = 15),
        GiftCatalogItemDto("bearcross", "Двойной", "✌️", "#84CC16", false, animUrl = anim("bearcross"), starsCost = 260, editionMax = 12, remaining = 12),
        GiftCatalogItemDto("bearbraids", "Косы", "🎤", "#A3E635", false, animUrl = anim("bearbraids"), starsCost = 380, editionMax = 10, remaining = 10),
        GiftCatalogItemDto("bearmicweed", "Мик", "🎧", "#65A30D", false, animUrl = anim("bearmicweed"), starsCost = 300, editionMax = 12, remaining = 12),
        GiftCatalogItemDto("bearhoodie", "Худи", "🧥", "#16A34A", false, animUrl = anim("bearhoodie"), starsCost = 150, editionMax = 20, remaining = 20),
        GiftCatalogItemDto("bearleafweed", "Лист", "🌿", "#4ADE80", false, animUrl = anim("bearleafweed"), starsCost = 100, editionMax = 20, remaining = 20),
        GiftCatalogItemDto("bearhash", "Плитка", "🟫", "#A16207", false, animUrl = anim("bearhash"), starsCost = 420, editionMax = 8, remaining = 8),
        GiftCatalogItemDto("bearbong", "Кальян", "🫧", "#78716C", false, animUrl = anim("bearbong"), starsCost = 340, editionMax = 10, remaining = 10),
        GiftCatalogItemDto("bearweedking", "Король кайфа", "👑", "#FACC15", false, animUrl = anim("bearweedking"), starsCost = 480, editionMax = 5, remaining = 5),
        GiftCatalogItemDto("bearweedbag", "Мешок", "💰", "#86EFAC", false, animUrl = anim("bearweedbag"), starsCost = 220, editionMax = 15, remaining = 15),
        GiftCatalogItemDto("bearweedsmoke", "Дым", "💨", "#BBF7D0", false, animUrl = anim("bearweedsmoke"), starsCost = 180, editionMax = 18, remaining = 18),
        GiftCatalogItemDto("bearweedthrone", "Трон кайфа", "🪑", "#EAB308", false, animUrl = anim("bearweedthrone"), starsCost = 500, editionMax = 5, remaining = 5),
        // Vibe pack
        GiftCatalogItemDto("vibejoint", "Косяк", "🚬", "#84CC16", false, animUrl = anim("vibejoint"), starsCost = 220, editionMax = 25, remaining = 25),
        GiftCatalogItemDto("vibesnoop", "Snoop", "🎤", "#A3E635", false, animUrl = anim("vibesnoop"), starsCost = 1000, editionMax = 10, remaining = 10),
        GiftCatalogItemDto("vibeleaf", "Лист", "🌿", "#22C55E", false, animUrl = anim("vibeleaf"), starsCost = 200, editionMax = 30, remaining = 30),
        GiftCatalogItemDto("vibepipe", "Трубка", "🫧", "#78716C", false, animUrl = anim("vibepipe"), starsCost = 280, editionMax = 20, remaining = 20),
        GiftCatalogItemDto("vibehash", "Гашиш", "🟫", "#A16207", false, animUrl = anim("vibehash"), starsCost = 360, editionMax = 15, remaining = 15),
        GiftCatalogItemDto("vibegrinder", "Гриндер", "⚙️", "#94A3B8", false, animUrl = anim("vibegrinder"), starsCost = 240, editionMax = 28, remaining = 28),
        GiftCatalogItemDto("vibelighter", "Зажигалка", "🔥", "#F97316", false, animUrl = anim("vibelighter"), starsCost = 210, editionMax = 30, remaining = 30),
        GiftCatalogItemDto("vibepapers", "Бумага", "📜", "#FDE68A", false, animUrl = anim("vibepapers"), starsCost = 205, editionMax = 30, remaining = 30),
        GiftCatalogItemDto("vibejar", "Банка", "🫙", "#4ADE80", false, animUrl = anim("vibejar"), starsCost = 320, editionMax = 18, remaining = 18),
        GiftCatalogItemDto("vibecloud", "Облако", "💨", "#A7F3D0", false, animUrl = anim("vibecloud"), starsCost = 250, editionMax = 25, remaining = 25),
        GiftCatalogItemDto("vibecrown", "Корона вайба", "👑", "#FACC15", false, animUrl = anim("vibecrown"), starsCost = 900, editionMax = 10, remaining = 10),
        GiftCatalogItemDto("vibeboombox", "Бумбокс", "📻", "#38BDF8", false, animUrl = anim("vibeboombox"), starsCost = 420, editionMax = 15, remaining = 15),
        GiftCatalogItemDto("vibepalm", "Пальма", "🌴", "#F59E0B", false, animUrl = anim("vibepalm"), starsCost = 300, editionMax = 22, remaining = 22),
        GiftCatalogItemDto("vibechain", "Цепь-лист", "🔗", "#EAB308", false, animUrl = anim("vibechain"), starsCost = 850, editionMax = 10, remaining = 10),
        GiftCatalogItemDto("vibemunchies", "Манчиз", "🍕", "#FB7185", false, animUrl = anim("vibemunchies"), starsCost = 230, editionMax = 28, remaining = 28),
        GiftCatalogItemDto("vibeskate", "Скейт", "🛹", "#A855F7", false, animUrl = anim("vibeskate"), starsCost = 340, editionMax = 20, remaining = 20),
        GiftCatalogItemDto("vibeheadphones", "Наушники", "🎧", "#2DD4BF", false, animUrl = anim("vibeheadphones"), starsCost = 380, editionMax = 16, remaining = 16),
        GiftCatalogItemDto("vibepeace", "Пийс", "✌️", "#86EFAC", false, animUrl = anim("vibepeace"), starsCost = 400, editionMax = 14, remaining = 14),
        GiftCatalogItemDto("vibegamepad", "Геймпад", "🎮", "#818CF8", false, animUrl = anim("vibegamepad"), starsCost = 450, editionMax = 15, remaining = 15),
        GiftCatalogItemDto("vibeicecream", "Пломбир", "🍦", "#F9A8D4", false, animUrl = anim("vibeicecream"), starsCost = 260, editionMax = 24, remaining = 24)
    )

    /**
     * Maps a gift key to a site-relative image path with no scheme or host, so whatever consumes
     * animUrl decides what it is resolved against. Keys beginning with carbrand_ lose that prefix
     * and go to the cars subfolder with query v=24, while every other key goes straight under
     * gifts with v=14. For example, anim("heart") gives /app/assets/gifts/heart.png?v=14, and
     * anim("carbrand_bmw") gives /app/assets/gifts/cars/bmw.png?v=24. The key is concatenated
     * without escaping, which suits the lowercase letters and digits used here. Editing either
     * query value changes every URL in that branch at once.
     */
    private fun anim(key: String): String =
        if (key.startsWith("carbrand_")) {
            "/app/assets/gifts/cars/" + key.removePrefix("carbrand_") + ".png?v=24"
        } else {
            "/app/assets/gifts/$key.png?v=14"
        }

    /**
     * Builds a brand-car entry with a fixed 🚗 emoji, false for the boolean argument and a price of
     * 300 stars, leaving editionMax and remaining at the constructor defaults. The slug gets the
     * same carbrand_ prefix for the key and for the anim call, and that prefix is what sends the
     * image to the cars folder. If the prefix changes here but not in anim's startsWith check, the
     * lookup falls back to the top-level folder. For example, car("civic07", "Цивик", "#374151")
     * yields key carbrand_civic07 and image /app/assets/gifts/cars/civic07.png?v=24.
     */
    private fun car(slug: String, title: String, accent: String) =
        GiftCatalogItemDto(
            "carbrand_$slug",
            title,
            "🚗",
            accent,
            false,
            animUrl = anim("carbrand_$slug"),
            starsCost = 300
        )
}
