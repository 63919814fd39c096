package com.wellalix.app.ui.chat

import kotlin.text.MatchResult

/** Разбирает совпадение варианта опроса в пару (текст, список чисел). */
internal val pollOptionParser: (MatchResult) -> Pair<String, List<Long>> = {
            val q = it.groupValues[1].replace("\\\"", "\"").replace("\\\\", "\\")
            val opts = it.groupValues[2].split(',')
                .mapNotNull { s -> s.trim().toLongOrNull() }
            q to opts
}
