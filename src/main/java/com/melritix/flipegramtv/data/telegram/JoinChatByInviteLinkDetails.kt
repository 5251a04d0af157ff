package com.melritix.flipegramtv.data.telegram

/**
 * Follow-up of a successful join by invite link to an official channel, launched on the
 * manager's scope so the join result does not wait for it: official channels are kept muted and
 * archived, as everywhere else in the app.
 */
internal class JoinChatByInviteLinkDetails(
    private val manager: TelegramClientManager,
    private val chatId: Long
) {
    suspend operator fun invoke(): Boolean = manager.muteAndArchiveChat(chatId)
}
