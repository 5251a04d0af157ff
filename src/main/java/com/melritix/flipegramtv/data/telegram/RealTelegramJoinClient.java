/*
 * Adapts the service to the join-client contract by forwarding each call and its continuation
 * unchanged, so results, suspension and failures all come from the service.
 */
package com.melritix.flipegramtv.data.telegram;

import kotlin.coroutines.Continuation;

/**
 * Implementacion de {@link ITelegramJoinClient} que delega en
 * {@link RealTelegramService}.
 */
public final class RealTelegramJoinClient implements ITelegramJoinClient {
    public static final int $stable = 8;
    private final RealTelegramService service;

    public RealTelegramJoinClient(RealTelegramService service) {
        this.service = service;
    }

    /**
     * The returned Object is either the finished Boolean or the coroutine suspension marker,
     * passed straight back to the caller.
     */
    @Override
    public Object isUserMemberOfChat(long chatId, Continuation continuation) {
        return this.service.isUserMemberOfChat(chatId, continuation);
    }

    @Override
    public Object joinChatByInviteLink(String inviteLink, Continuation continuation) {
        return this.service.joinChatByInviteLink(inviteLink, continuation);
    }

    @Override
    public Object muteAndArchiveChat(long chatId, Continuation continuation) {
        return this.service.muteAndArchiveChat(chatId, continuation);
    }

    @Override
    public void refreshChats() {
        this.service.refreshChats();
    }
}
