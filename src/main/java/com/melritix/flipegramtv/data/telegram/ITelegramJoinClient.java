package com.melritix.flipegramtv.data.telegram;

import kotlin.coroutines.Continuation;

/**
 * Interfaz mínima para operaciones de unión a canales de Telegram.
 */
public interface ITelegramJoinClient {

    /**
     * Verifica si el usuario ya es miembro del canal especificado.
     *
     * @param chatId ID del chat de Telegram
     */
    Object isUserMemberOfChat(long chatId, Continuation continuation);

    /**
     * Une al usuario a un canal usando un enlace de invitacion.
     *
     * @param inviteLink Enlace de invitacion de Telegram
     */
    Object joinChatByInviteLink(String inviteLink, Continuation continuation);

    /**
     * Silencia notificaciones y archiva un chat.
     *
     * @param chatId ID del chat a silenciar y archivar
     */
    Object muteAndArchiveChat(long chatId, Continuation continuation);

    /**
     * Recarga la lista de chats del usuario.
     */
    void refreshChats();
}
