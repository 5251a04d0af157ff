/*
 * Orders TelegramChatInfo items by title using natural ordering; a null title, if allowed, sorts
 * first.
 */
package com.melritix.flipegramtv.data.telegram

import java.util.Comparator
import kotlin.comparisons.compareValues

class TelegramClientManagerOnResultSortedBy2 : Comparator<TelegramChatInfo> {

    override fun compare(
        `a`: TelegramChatInfo,
        `b`: TelegramChatInfo,
    ): Int {
        return compareValues(a.title, b.title)
    }
}
