/*
 * Orders video files by message id descending, because swapping the arguments to compareValues
 * reverses the natural order.
 */
package com.melritix.flipegramtv.data.telegram

internal class MessageIdDescendingComparator : Comparator<TelegramVideoFile> {
    override fun compare(first: TelegramVideoFile, second: TelegramVideoFile): Int =
        compareValues(second.messageId, first.messageId)
}
