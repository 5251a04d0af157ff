/*
 * Orders TelegramChatInfo entries by their title values, using Kotlin's compareValues on the two
 * titles.
 */
package com.melritix.flipegramtv.data.telegram

import kotlin.comparisons.compareValues

class ChatTitleComparator : Comparator<TelegramChatInfo> {
    override fun compare(a: TelegramChatInfo, b: TelegramChatInfo): Int {
        return compareValues(a.title, b.title)
    }
}
