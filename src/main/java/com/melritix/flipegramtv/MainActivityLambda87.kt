/*
 * Every classId passes the player's reason, message id and chat id to purgeBrokenMedia, reordered
 * to put the message id first.
 */
package com.melritix.flipegramtv

class MainActivityLambda87(
    private val activity: MainActivity,
    private val classId: Int
) : Function3<String, Long, Long, Unit> {

    override fun invoke(reason: String, messageId: Long, chatId: Long) {
    when (classId) {
    0 -> {
        activity.viewModel.purgeBrokenMedia(messageId, chatId, reason)
    }
    else -> {
        activity.viewModel.purgeBrokenMedia(messageId, chatId, reason)
    }
}
}
}
