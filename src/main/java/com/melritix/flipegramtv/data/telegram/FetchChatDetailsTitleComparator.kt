/*
 * Orders chat infos by title, ascending, using Kotlin's compareValues.
 */
package com.melritix.flipegramtv.data.telegram

class FetchChatDetailsTitleComparator : Comparator<TelegramChatInfo> { override fun compare(a: TelegramChatInfo, b: TelegramChatInfo): Int = compareValues(a.title, b.title) }
