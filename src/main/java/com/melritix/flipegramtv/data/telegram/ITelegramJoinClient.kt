package com.melritix.flipegramtv.data.telegram

/**
 * Interfaz mínima para operaciones de unión a canales de Telegram.
 */
interface ITelegramJoinClient {

    /**
     * Verifica si el usuario ya es miembro del canal especificado.
     *
     * @param chatId ID del chat de Telegram
     */
    suspend fun isUserMemberOfChat(chatId: Long): Boolean

    /**
     * Une al usuario a un canal usando un enlace de invitacion.
     *
     * @param inviteLink Enlace de invitacion de Telegram
     */
    suspend fun joinChatByInviteLink(inviteLink: String): Boolean

    /**
     * Silencia notificaciones y archiva un chat.
     *
     * @param chatId ID del chat a silenciar y archivar
     */
    suspend fun muteAndArchiveChat(chatId: Long): Boolean

    /**
     * Recarga la lista de chats del usuario.
     */
    fun refreshChats()
}
