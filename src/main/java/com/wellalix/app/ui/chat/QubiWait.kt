/*
 * Works out what the bot is presumably busy with after the user's latest message, and supplies the
 * matching title, subtitle, time estimate and icon. kindFromMessages finds the user's last real
 * message and returns null if a bot answer already follows it. Otherwise it asks kindOf for a
 * keyword-based kind, then adjusts that kind for queue notices, recent user images and fresh
 * progress pings before applying a per-kind soft time cap. kind classifies a single message with a
 * hard age cutoff instead. The kind strings returned feed title, subtitle, estimateSec and
 * drawableRes.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.R
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.util.QchatTime
import java.time.Duration
import java.time.Instant
import kotlin.text.Regex
import kotlin.text.RegexOption

object QubiWait {
    /**
     * Fallback soft cap in kindFromMessages for kinds without their own limit, such as thinking,
     * searching and coding.
     */
    private const val SOFT_TEXT_SEC = 40L
    private const val SOFT_DRAW_SEC = 75L
    /**
     * Applied only on the kind path, through kindOf with applyTtl set.
     */
    private const val HARD_TTL_SEC = 160L
    /**
     * A bot progress ping counts as fresh if it is at most 50 s old, or if its time cannot be
     * parsed.
     */
    private const val PROGRESS_FRESH_SEC = 50L

    /**
     * Tells interim bot status lines apart from real answers. The stopwatch and "Готово"
     * exclusions run before the prefix checks, so they win. The clipboard prefix also matches
     * queue notices, which makes those count as progress too. Example: "  ⏳ жду" is trimmed and
     * returns true.
     */
    fun isProgressPing(body: String): Boolean {
        val b = body.trimStart()
        if (b.isEmpty()) return false
        if (b.startsWith("⏱")) return false
        if (b.startsWith("Готово ✓", ignoreCase = true) || b.startsWith("Готово ·", ignoreCase = true)) return false
        if (b.startsWith("⏳") || b.startsWith("🎨") || b.startsWith("✏️") || b.startsWith("📋")) return true
        return Regex("^(рисую|правлю|совмещаю|пишу текст поста)", RegexOption.IGNORE_CASE).containsMatchIn(b)
    }

    /**
     * Returns null when there is no message, when it is not from meId, when it failed, when it is
     * older than 160 s, or when it is a service notice.
     */
    fun kind(last: MessageDto?, meId: Long, failedIds: Set<Long> = emptySet()): String? =
        kindOf(last, meId, failedIds, applyTtl = true)

    /**
     * The when branches are tried in order and the first match wins. The video branch needs both a
     * video type or word and an action verb: "оживи фото" matches both through "оживи" and gives
     * "video". An image message gives "drawing" unless the video branch matched first.
     */
    private fun kindOf(last: MessageDto?, meId: Long, failedIds: Set<Long>, applyTtl: Boolean): String? {
        last ?: return null
        if (last.senderId != meId) return null
        if (last.id in failedIds) return null
        // If the time cannot be parsed, created is null and the age check below is skipped.
        val created = QchatTime.parseInstant(last.createdAt)
        // With applyTtl, anything older than HARD_TTL_SEC (160 s) yields null here. kindFromMessages
        // skips this check so that its soft caps and peer activity decide instead.
        if (applyTtl && created != null && created.isBefore(Instant.now().minusSeconds(HARD_TTL_SEC))) return null
        val body = last.body.orEmpty()
        val lower = body.lowercase()
        // сервисные плашки не считаем запросом
        if (lower.startsWith("⏳") || lower.startsWith("⏱")) return null
        return when {
            (last.type == "video" || last.type == "video_note" ||
                Regex("видео|кружок|ролик|оживи|анимируй|face.?swap|на\\s+видео|в\\s+видео").containsMatchIn(lower)) &&
                (lower.contains("сдела") || lower.contains("добав") || lower.contains("вставь") ||
                    lower.contains("оживи") || lower.contains("аним") || lower.contains("создай") ||
                    lower.contains("продолжи") || lower.contains("измени") || lower.contains("поправ")) -> "video"
            last.type == "image" -> "drawing"
            lower.contains("нарисуй") || lower.contains("сгенерир") || lower.contains("убери") ||
                lower.contains("замени") || lower.contains("отретуш") || lower.contains("надпис") ||
                lower.contains("подпис") || lower.contains("переоден") || lower.contains("карнавал") ||
                lower.contains("в стиле") || Regex("сделай\\s+(что|чтобы|фото|картинк|изображ)|поправ|отредактир|draw\\s+(me\\s+)?a|generate\\s+(an?\\s+)?image|remove |replace ").containsMatchIn(lower) -> "drawing"
            // The checks run in this order, so "напиши код в pdf" becomes "document" before
            // looksLikeCode is reached.
            looksLikeDocument(lower) -> "document"
            looksLikeAudio(lower, last.type) -> "audio"
            looksLikeCode(lower) -> "coding"
            looksLikeSearch(lower) -> "searching"
            else -> "thinking"
        }
    }

    /** Живое «думаю», если бот не ответил или недавно слал прогресс. */
    fun kindFromMessages(
        messages: List<MessageDto>,
        meId: Long,
        failedIds: Set<Long> = emptySet(),
        peerActivityActive: Boolean = false,
    ): String? {
        // The anchor is the user's last non-failed message that is not an hourglass or stopwatch
        // service notice.
        val anchorIndex = messages.indexOfLast { m ->
            m.senderId == meId && m.id !in failedIds && !(m.body ?: "").trimStart().startsWith("⏳") &&
                !(m.body ?: "").trimStart().startsWith("⏱")
        }
        if (anchorIndex < 0) return null
        val tail = messages.drop(anchorIndex + 1)
        // A later message counts as an answer only if it comes from someone else, did not fail, is
        // not a progress ping, and has no queue notice before it in the tail. Example: with the
        // tail [queue notice, reply], the reply at index 1 follows the notice, so waiting goes on.
        val hasBotAnswer = tail.withIndex().any { (index, m) ->
            if (m.senderId == meId || m.id in failedIds) return@any false
            if (isProgressPing(m.body.orEmpty())) return@any false
            // ответ после сообщения об очереди не считается ответом на запрос
            !tail.take(index).any { isQueuePing(it.body.orEmpty()) }
        }
        if (hasBotAnswer) return null
        val anchor = messages[anchorIndex]
        // The TTL is off here, so an old anchor is judged by the soft cap below. A null kind ends
        // the wait.
        var kind = kindOf(anchor, meId, failedIds, applyTtl = false) ?: return null
        // Any non-failed peer queue notice up to 600 s old, or with an unparseable time because of
        // the != true check, switches the kind to queued.
        if (tail.any { m ->
                m.senderId != meId && m.id !in failedIds && isQueuePing(m.body.orEmpty()) &&
                    QchatTime.parseInstant(m.createdAt)?.isBefore(Instant.now().minusSeconds(600)) != true
            }) {
            kind = "queued"
        }
        // Example: the user sent an image among the last 10 messages and then wrote "добавь
        // шляпу". kindOf finds no drawing keyword and returns "thinking", which is upgraded here
        // to "drawing". The queued kind is never touched here.
        if (kind == "thinking" || kind == "searching") {
            val recentUserDrawing = messages.takeLast(10).any { m ->
                m.senderId == meId && m.type == "image"
            }
            if (recentUserDrawing && (anchor.body ?: "").contains(
                    Regex("сдела|добав|убери|замени|переоден|поправ|отредактир|в стиле|карнавал|нарисуй", RegexOption.IGNORE_CASE),
                )
            ) {
                kind = "drawing"
            }
        }
        val now = Instant.now()
        // Scans the same tail as above, from just after the anchor.
        val freshProgress = messages.asSequence().drop(anchorIndex + 1).any { m ->
            if (m.senderId == meId || m.id in failedIds) return@any false
            if (!isProgressPing(m.body.orEmpty())) return@any false
            val t = QchatTime.parseInstant(m.createdAt)
            t == null || !t.isBefore(now.minusSeconds(PROGRESS_FRESH_SEC))
        }
        // Only the text kinds are upgraded. Document, audio, video, coding and queued stay as they
        // are.
        if (freshProgress && (kind == "thinking" || kind == "searching")) kind = "drawing"
        // Without a parseable anchor time, no cap applies and the kind is returned as is.
        val created = QchatTime.parseInstant(anchor.createdAt) ?: return kind
        val elapsed = Duration.between(created, now).seconds
        // Example: a "thinking" anchor that is 55 s old, with no peer activity and no fresh
        // progress, gives 55 > 40, so the result is null. A "queued" kind is exempt from the cap
        // check below.
        val softCap = when (kind) {
            "drawing" -> 180L
            "document" -> 180L
            "audio" -> 90L
            "video" -> 180L
            "queued" -> 180L
            else -> SOFT_TEXT_SEC
        }
        // После лимита ожидание держим, только пока пир активен или есть свежий прогресс.
        if (elapsed > softCap && !peerActivityActive && !freshProgress && kind != "queued") {
            return null
        }
        return kind
    }

    /**
     * Needs both the clipboard prefix and "очеред" somewhere in the text, case-insensitive.
     */
    private fun isQueuePing(body: String): Boolean {
        val b = body.trimStart()
        return b.startsWith("📋") && b.contains("очеред", ignoreCase = true)
    }

    /**
     * Matches file formats, academic writing genres, "файл" requests, and page counts such as "на
     * 5 страниц".
     */
    private fun looksLikeDocument(lower: String) = lower.contains(
        Regex(
            "\\b(pdf|docx|xlsx|pptx|txt)\\b|документ|файл\\s+с|сделай\\s+файл|пришли\\s+файл|отправь\\s+файл|" +
                "в\\s+(виде|формате)\\s+(pdf|docx|txt|файла|документа)|" +
                "курсов(ую|ая|ой)|реферат|конспект|диплом|доклад|отч[её]т|сочинени|диктант|эссе\\b|" +
                "изложени|практическ|лабораторн|на\\s+\\d{1,2}\\s*(страниц|стр\\.?)",
            RegexOption.IGNORE_CASE,
        ),
    )

    /**
     * Song-writing requests count whatever the message type. Editing words such as "громче" count
     * only when the type is voice, music or audio, case-insensitive, so a plain text "сделай
     * громче" returns false.
     */
    private fun looksLikeAudio(lower: String, type: String?): Boolean {
        val voiceNote = type.equals("voice", true) || type.equals("music", true) || type.equals("audio", true)
        val wantsSong = Regex(
            "(?:напиши|сочини|сделай|создай|придумай)\\s+(?:мне\\s+)?(?:песн|трек|хит)|текст\\s+(?:для\\s+)?песн|lyrics|write\\s+(?:a\\s+)?song",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn(lower)
        if (wantsSong) return true
        if (!voiceNote) return false
        return lower.contains(Regex("громче|тише|ускор|замедл|в\\s+mp3|в\\s+wav|обрежь|trim|реверс|pitch|бас|шум|темп|bpm|формат", RegexOption.IGNORE_CASE))
    }

    /**
     * Uses plain substring checks, so a keyword also matches inside longer words.
     */
    private fun looksLikeCode(lower: String) =
        lower.contains("код") || lower.contains("функци") ||
            lower.contains("python") || lower.contains("javascript") || lower.contains("kotlin") ||
            lower.contains("баг") || lower.contains("скрипт") || lower.contains("алгоритм") ||
            lower.contains(Regex("\\b(def |function |class |import |console\\.|SELECT )\\b", RegexOption.IGNORE_CASE))

    /**
     * Reached only after the document check, so "курсовую" has already become "document".
     */
    private fun looksLikeSearch(lower: String) =
        lower.contains("погод") || lower.contains("найди") || lower.contains("поиск") ||
            lower.contains("сколько сейчас") || lower.contains("курс ") || lower.contains("новост")

    /**
     * Any kind not listed, including "thinking", gets the generic wording. subtitle follows the
     * same rule.
     */
    fun title(kind: String) = when (kind) {
        "drawing" -> "Думаю над картинкой"
        "video" -> "Делаю видео"
        "searching" -> "Ищу ответ"
        "audio" -> "Работаю со звуком"
        "document" -> "Собираю документ"
        "coding" -> "Собираю решение"
        "queued" -> "В очереди"
        else -> "Думаю над запросом"
    }

    fun subtitle(kind: String) = when (kind) {
        "drawing" -> "Рисую для вас"
        "video" -> "Собираю ролик"
        "searching" -> "Сверяю факты"
        "audio" -> "Готовлю аудио"
        "document" -> "Пишу файл"
        "coding" -> "Разбираю задачу"
        "queued" -> "Сделаю по порядку"
        else -> "Сейчас отвечу"
    }

    /**
     * Estimated durations in seconds. They are separate from the soft caps: drawing is estimated
     * at 90 s but may wait up to 180 s.
     */
    fun estimateSec(kind: String) = when (kind) {
        "drawing" -> 90
        "video" -> 150
        "searching" -> 35
        "audio" -> 50
        "document" -> 100
        "coding" -> 55
        "queued" -> 120
        else -> 40
    }

    /**
     * Also accepts kinds that the classifiers here never return, such as "max", "study", "code"
     * and "idle". Audio shares the idle icon and document shares the study icon.
     */
    fun drawableRes(kind: String): Int = when (kind) {
        "maximum", "max" -> R.drawable.qubi_status_max
        "study" -> R.drawable.qubi_status_study
        "drawing", "video" -> R.drawable.qubi_status_drawing
        "searching" -> R.drawable.qubi_status_searching
        "code", "coding" -> R.drawable.qubi_status_coding
        "idle", "audio" -> R.drawable.qubi_status_idle
        "document" -> R.drawable.qubi_status_study
        else -> R.drawable.qubi_status_thinking
    }
}
