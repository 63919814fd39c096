package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.GiftCatalogItemDto

/**
 * Fixed gift catalogue built in code. Each entry's key is also passed to anim(), so the key names
 * its image file. Renaming a key moves its image path too. Keys in this list are all distinct, but
 * titles are not: "Цепь", "Лист" and "Мазда" each appear twice. Anything that needs to tell
 * entries apart must use the key.
 */
object GiftCatalogFallback {
    /**
     * Built once, when the object is first accessed, in the order written. The comment headings
     * only group the source and are not stored anywhere. Prices range from 20 to 1000 stars. Every
     * entry that sets limitedTotal also sets limitedStock to the same number, so each limited gift
     * starts fully in stock. Entries without these arguments take the constructor defaults.
     * supercar, carkeys and wheel are built directly rather than through car(). Their keys lack
     * the "carbrand_" prefix, so their images come from the top-level gifts folder and they keep
     * their own prices instead of 300.
     */
    val items: List<GiftCatalogItemDto> = listOf(
        // Classic
        GiftCatalogItemDto("heart", "Сердце", "❤️", "#FB7185", false, animationUrl = anim("heart"), priceStars = 20),
        GiftCatalogItemDto("rings", "Кольца", "💍", "#F472B6", false, animationUrl = anim("rings"), priceStars = 35),
        GiftCatalogItemDto("kiss", "Поцелуй", "💋", "#F43F5E", false, animationUrl = anim("kiss"), priceStars = 25),
        GiftCatalogItemDto("hug", "Обнимашки", "🤗", "#FB7185", false, animationUrl = anim("hug"), priceStars = 30),
        GiftCatalogItemDto("teddy", "Мишка", "🧸", "#C48C5A", false, animationUrl = anim("teddy"), priceStars = 45),
        GiftCatalogItemDto("rose", "Роза", "🌹", "#E11D48", false, animationUrl = anim("rose"), priceStars = 40),
        GiftCatalogItemDto("cheers", "Тост", "🥂", "#A78BFA", false, animationUrl = anim("cheers"), priceStars = 30),
        GiftCatalogItemDto("balloon", "Шарик", "🎈", "#38BDF8", false, animationUrl = anim("balloon"), priceStars = 20),
        GiftCatalogItemDto("highfive", "Дай пять", "🙌", "#34D399", false, animationUrl = anim("highfive"), priceStars = 25),
        GiftCatalogItemDto("coffee", "Кофе", "☕", "#F8FAFC", false, animationUrl = anim("coffee"), priceStars = 20),
        GiftCatalogItemDto("wave", "Привет", "👋", "#2AABEE", false, animationUrl = anim("wave"), priceStars = 20),
        GiftCatalogItemDto("crown", "Корона", "👑", "#F59E0B", false, animationUrl = anim("crown"), priceStars = 80),
        GiftCatalogItemDto("star", "Звезда", "⭐", "#38BDF8", false, animationUrl = anim("star"), priceStars = 50),
        GiftCatalogItemDto("fire", "Огонь", "🔥", "#F97316", false, animationUrl = anim("fire"), priceStars = 40),
        GiftCatalogItemDto("bolt", "Молния", "⚡", "#FACC15", false, animationUrl = anim("bolt"), priceStars = 35),
        GiftCatalogItemDto("rocket", "Ракета", "🚀", "#38BDF8", false, animationUrl = anim("rocket"), priceStars = 60),
        GiftCatalogItemDto("party", "Праздник", "🎉", "#A855F7", false, animationUrl = anim("party"), priceStars = 45),
        GiftCatalogItemDto("chains", "Цепь", "🔗", "#FACC15", false, animationUrl = anim("chains"), priceStars = 70),
        GiftCatalogItemDto("diamond", "Бриллиант", "💎", "#93C5FD", false, animationUrl = anim("diamond"), priceStars = 100),
        GiftCatalogItemDto("cash", "Кэш", "💵", "#4ADE80", false, animationUrl = anim("cash"), priceStars = 55),
        GiftCatalogItemDto("shades", "Очки", "🕶️", "#94A3B8", false, animationUrl = anim("shades"), priceStars = 50),
        GiftCatalogItemDto("blunt", "Кайф", "🚬", "#A3E635", false, animationUrl = anim("blunt"), priceStars = 65),
        // Cars
        GiftCatalogItemDto("supercar", "Суперкар", "🏎️", "#F87171", false, animationUrl = anim("supercar"), priceStars = 90),
        GiftCatalogItemDto("carkeys", "Ключи", "🔑", "#CBD5E1", false, animationUrl = anim("carkeys"), priceStars = 40),
        GiftCatalogItemDto("wheel", "Диски", "🛞", "#E2E8F0", false, animationUrl = anim("wheel"), priceStars = 45),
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
        GiftCatalogItemDto("blackcard", "Black Card", "💳", "#111827", false, animationUrl = anim("blackcard"), priceStars = 25),
        GiftCatalogItemDto("goldcard", "Gold Card", "🥇", "#F59E0B", false, animationUrl = anim("goldcard"), priceStars = 30),
        GiftCatalogItemDto("platinum", "Platinum", "⬜", "#E2E8F0", false, animationUrl = anim("platinum"), priceStars = 28),
        GiftCatalogItemDto("vippass", "VIP Pass", "🎫", "#FBBF24", false, animationUrl = anim("vippass"), priceStars = 30),
        GiftCatalogItemDto("unlimited", "Unlimited", "♾️", "#0F172A", false, animationUrl = anim("unlimited"), priceStars = 35),
        GiftCatalogItemDto("rosegold", "Rose Gold", "💝", "#FB7185", false, animationUrl = anim("rosegold"), priceStars = 22),
        // Casino
        GiftCatalogItemDto("chips", "Фишки", "🪙", "#FACC15", false, animationUrl = anim("chips"), priceStars = 20),
        GiftCatalogItemDto("dice", "Кости", "🎲", "#111827", false, animationUrl = anim("dice"), priceStars = 20),
        GiftCatalogItemDto("roulette", "Рулетка", "🎡", "#DC2626", false, animationUrl = anim("roulette"), priceStars = 25),
        GiftCatalogItemDto("jackpot", "Джекпот", "🎰", "#F59E0B", false, animationUrl = anim("jackpot"), priceStars = 30),
        GiftCatalogItemDto("poker", "Покер", "🃏", "#22C55E", false, animationUrl = anim("poker"), priceStars = 22),
        GiftCatalogItemDto("acechip", "Туз-фишка", "♠️", "#0F172A", false, animationUrl = anim("acechip"), priceStars = 20),
        // Gear / money
        GiftCatalogItemDto("briefcase", "Чемодан", "💼", "#1E293B", false, animationUrl = anim("briefcase"), priceStars = 25),
        GiftCatalogItemDto("goldbars", "Слитки", "🟨", "#F59E0B", false, animationUrl = anim("goldbars"), priceStars = 30),
        GiftCatalogItemDto("moneyfan", "Веер кэша", "💵", "#4ADE80", false, animationUrl = anim("moneyfan"), priceStars = 20),
        GiftCatalogItemDto("moneybag", "Мешок $", "💰", "#22C55E", false, animationUrl = anim("moneybag"), priceStars = 20),
        GiftCatalogItemDto("vault", "Сейф", "🏦", "#64748B", false, animationUrl = anim("vault"), priceStars = 28),
        GiftCatalogItemDto("cashstack", "Пачки", "📦", "#16A34A", false, animationUrl = anim("cashstack"), priceStars = 22),
        // Bear pack
        GiftCatalogItemDto("bearcigar", "Босс", "🐻", "#78350F", false, animationUrl = anim("bearcigar"), priceStars = 350),
        GiftCatalogItemDto("bearcash", "Кэш-мишка", "💵", "#22C55E", false, animationUrl = anim("bearcash"), priceStars = 220),
        GiftCatalogItemDto("bearcrown", "Король", "👑", "#F59E0B", false, animationUrl = anim("bearcrown"), priceStars = 400),
        GiftCatalogItemDto("bearshades", "Крутой", "🕶️", "#64748B", false, animationUrl = anim("bearshades"), priceStars = 180),
        GiftCatalogItemDto("bearchain", "Цепь", "🔗", "#FACC15", false, animationUrl = anim("bearchain"), priceStars = 250),
        GiftCatalogItemDto("bearchamp", "Шампанское", "🍾", "#A78BFA", false, animationUrl = anim("bearchamp"), priceStars = 280),
        GiftCatalogItemDto("beardice", "Удача", "🎲", "#DC2626", false, animationUrl = anim("beardice"), priceStars = 150),
        GiftCatalogItemDto("bearcar", "Тачка", "🏎️", "#F87171", false, animationUrl = anim("bearcar"), priceStars = 320),
        GiftCatalogItemDto("bearthrone", "Трон", "🪑", "#FBBF24", false, animationUrl = anim("bearthrone"), priceStars = 450),
        GiftCatalogItemDto("beargold", "Золото", "🟨", "#EAB308", false, animationUrl = anim("beargold"), priceStars = 380, limitedTotal = 15, limitedStock = 15),
        GiftCatalogItemDto("bearchill", "Чилл", "🍃", "#22C55E", false, animationUrl = anim("bearchill"), priceStars = 200, limitedTotal = 15, limitedStock = 15),
        GiftCatalogItemDto("bearcross", "Двойной", "✌️", "#84CC16", false, animationUrl = anim("bearcross"), priceStars = 260, limitedTotal = 12, limitedStock = 12),
        GiftCatalogItemDto("bearbraids", "Косы", "🎤", "#A3E635", false, animationUrl = anim("bearbraids"), priceStars = 380, limitedTotal = 10, limitedStock = 10),
        GiftCatalogItemDto("bearmicweed", "Мик", "🎧", "#65A30D", false, animationUrl = anim("bearmicweed"), priceStars = 300, limitedTotal = 12, limitedStock = 12),
        GiftCatalogItemDto("bearhoodie", "Худи", "🧥", "#16A34A", false, animationUrl = anim("bearhoodie"), priceStars = 150, limitedTotal = 20, limitedStock = 20),
        GiftCatalogItemDto("bearleafweed", "Лист", "🌿", "#4ADE80", false, animationUrl = anim("bearleafweed"), priceStars = 100, limitedTotal = 20, limitedStock = 20),
        GiftCatalogItemDto("bearhash", "Плитка", "🟫", "#A16207", false, animationUrl = anim("bearhash"), priceStars = 420, limitedTotal = 8, limitedStock = 8),
        GiftCatalogItemDto("bearbong", "Кальян", "🫧", "#78716C", false, animationUrl = anim("bearbong"), priceStars = 340, limitedTotal = 10, limitedStock = 10),
        GiftCatalogItemDto("bearweedking", "Король кайфа", "👑", "#FACC15", false, animationUrl = anim("bearweedking"), priceStars = 480, limitedTotal = 5, limitedStock = 5),
        GiftCatalogItemDto("bearweedbag", "Мешок", "💰", "#86EFAC", false, animationUrl = anim("bearweedbag"), priceStars = 220, limitedTotal = 15, limitedStock = 15),
        GiftCatalogItemDto("bearweedsmoke", "Дым", "💨", "#BBF7D0", false, animationUrl = anim("bearweedsmoke"), priceStars = 180, limitedTotal = 18, limitedStock = 18),
        GiftCatalogItemDto("bearweedthrone", "Трон кайфа", "🪑", "#EAB308", false, animationUrl = anim("bearweedthrone"), priceStars = 500, limitedTotal = 5, limitedStock = 5),
        // Vibe pack
        GiftCatalogItemDto("vibejoint", "Косяк", "🚬", "#84CC16", false, animationUrl = anim("vibejoint"), priceStars = 220, limitedTotal = 25, limitedStock = 25),
        GiftCatalogItemDto("vibesnoop", "Snoop", "🎤", "#A3E635", false, animationUrl = anim("vibesnoop"), priceStars = 1000, limitedTotal = 10, limitedStock = 10),
        GiftCatalogItemDto("vibeleaf", "Лист", "🌿", "#22C55E", false, animationUrl = anim("vibeleaf"), priceStars = 200, limitedTotal = 30, limitedStock = 30),
        GiftCatalogItemDto("vibepipe", "Трубка", "🫧", "#78716C", false, animationUrl = anim("vibepipe"), priceStars = 280, limitedTotal = 20, limitedStock = 20),
        GiftCatalogItemDto("vibehash", "Гашиш", "🟫", "#A16207", false, animationUrl = anim("vibehash"), priceStars = 360, limitedTotal = 15, limitedStock = 15),
        GiftCatalogItemDto("vibegrinder", "Гриндер", "⚙️", "#94A3B8", false, animationUrl = anim("vibegrinder"), priceStars = 240, limitedTotal = 28, limitedStock = 28),
        GiftCatalogItemDto("vibelighter", "Зажигалка", "🔥", "#F97316", false, animationUrl = anim("vibelighter"), priceStars = 210, limitedTotal = 30, limitedStock = 30),
        GiftCatalogItemDto("vibepapers", "Бумага", "📜", "#FDE68A", false, animationUrl = anim("vibepapers"), priceStars = 205, limitedTotal = 30, limitedStock = 30),
        GiftCatalogItemDto("vibejar", "Банка", "🫙", "#4ADE80", false, animationUrl = anim("vibejar"), priceStars = 320, limitedTotal = 18, limitedStock = 18),
        GiftCatalogItemDto("vibecloud", "Облако", "💨", "#A7F3D0", false, animationUrl = anim("vibecloud"), priceStars = 250, limitedTotal = 25, limitedStock = 25),
        GiftCatalogItemDto("vibecrown", "Корона вайба", "👑", "#FACC15", false, animationUrl = anim("vibecrown"), priceStars = 900, limitedTotal = 10, limitedStock = 10),
        GiftCatalogItemDto("vibeboombox", "Бумбокс", "📻", "#38BDF8", false, animationUrl = anim("vibeboombox"), priceStars = 420, limitedTotal = 15, limitedStock = 15),
        GiftCatalogItemDto("vibepalm", "Пальма", "🌴", "#F59E0B", false, animationUrl = anim("vibepalm"), priceStars = 300, limitedTotal = 22, limitedStock = 22),
        GiftCatalogItemDto("vibechain", "Цепь-лист", "🔗", "#EAB308", false, animationUrl = anim("vibechain"), priceStars = 850, limitedTotal = 10, limitedStock = 10),
        GiftCatalogItemDto("vibemunchies", "Манчиз", "🍕", "#FB7185", false, animationUrl = anim("vibemunchies"), priceStars = 230, limitedTotal = 28, limitedStock = 28),
        GiftCatalogItemDto("vibeskate", "Скейт", "🛹", "#A855F7", false, animationUrl = anim("vibeskate"), priceStars = 340, limitedTotal = 20, limitedStock = 20),
        GiftCatalogItemDto("vibeheadphones", "Наушники", "🎧", "#2DD4BF", false, animationUrl = anim("vibeheadphones"), priceStars = 380, limitedTotal = 16, limitedStock = 16),
        GiftCatalogItemDto("vibepeace", "Пийс", "✌️", "#86EFAC", false, animationUrl = anim("vibepeace"), priceStars = 400, limitedTotal = 14, limitedStock = 14),
        GiftCatalogItemDto("vibegamepad", "Геймпад", "🎮", "#818CF8", false, animationUrl = anim("vibegamepad"), priceStars = 450, limitedTotal = 15, limitedStock = 15),
        GiftCatalogItemDto("vibeicecream", "Пломбир", "🍦", "#F9A8D4", false, animationUrl = anim("vibeicecream"), priceStars = 260, limitedTotal = 24, limitedStock = 24)
    )

    /**
     * Maps a catalogue key to a relative image path. Keys starting with "carbrand_" are routed to
     * the cars subfolder with the prefix stripped. Example: "carbrand_bmw" becomes
     * "/app/assets/gifts/cars/bmw.png?v=24", while "heart" becomes
     * "/app/assets/gifts/heart.png?v=14". Any key that happens to start with "carbrand_" goes to
     * the cars folder, even if it was written out directly rather than built by car(). The two
     * groups carry different v values. Changing one changes every URL string in that group, so
     * anything keyed by the full URL sees them as new paths. This is a function, not a property,
     * so the items initializer above can call it even though it is declared later. A private val
     * holding a lambda here would still be null when items is built.
     */
    private fun anim(key: String): String =
        if (key.startsWith("carbrand_")) {
            "/app/assets/gifts/cars/" + key.removePrefix("carbrand_") + ".png?v=24"
        } else {
            "/app/assets/gifts/$key.png?v=14"
        }

    /**
     * Builds a car-brand gift. The key is the slug with "carbrand_" in front, which is the prefix
     * anim() checks, so the two must stay in step. Example: car("bmw", "Бэха", "#1E3A8A") gives
     * key "carbrand_bmw" and image "/app/assets/gifts/cars/bmw.png?v=24". Every car shares the 🚗
     * emoji and a flat price of 300, and none is limited. Slugs must be unique across calls
     * because they become keys. "mazda" and "mazda6" differ only in slug and accent and share the
     * same title. Like anim(), this is a function so it is usable from the items initializer above
     * it.
     */
    private fun car(slug: String, title: String, accent: String) =
        GiftCatalogItemDto(
            "carbrand_$slug",
            title,
            "🚗",
            accent,
            false,
            animationUrl = anim("carbrand_$slug"),
            priceStars = 300
        )
}
