/*
 * Makes sure the user belongs to a channel, joining through an invite link only when needed, and
 * remembers confirmed memberships so repeat calls return at once. A call to ensureJoined first
 * checks the membership cache and then any join already running for that channel id. Under a
 * per-channel mutex it registers a shared deferred, then runs the membership check, the join and
 * the mute/archive step with a time limit. The outcome goes to this caller and to every caller
 * waiting on the deferred. The other public methods only read, set or clear the membership cache.
 */
package com.melritix.flipegramtv.data.telegram

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All client calls made by ensureJoined run on the given dispatcher, which is IO unless the caller
 * supplies another.
 */
class TelegramJoinCoordinator(
    private val client: ITelegramJoinClient,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * Holds the pending result for each non-zero channel id while one caller performs the join;
     * the entry is removed in the finally block once that join ends.
     */
    private val inFlightJoins = ConcurrentHashMap<Long, Deferred<JoinResult>>()
    /**
     * Only true is ever stored, so a missing key means "not verified" and leads to a client check
     * on the next call.
     */
    private val verifiedMemberships = ConcurrentHashMap<Long, Boolean>()
    private val channelLocks = ConcurrentHashMap<Long, Mutex>()

    private fun getChannelLock(channelId: Long): Mutex {
        // computeIfAbsent is atomic, so concurrent callers for one id get the same Mutex instance.
        // All channel-id-0 calls share a single lock.
        return channelLocks.computeIfAbsent(channelId) { Mutex() }
    }

    /**
     * The timeout covers only the membership check, the join, muting and refreshing. Waiting for
     * the lock or for another caller's deferred is not time-limited.
     */
    suspend fun ensureJoined(
        channelId: Long,
        inviteLink: String,
        isOfficial: Boolean = true,
        timeoutMs: Long = 8000L
    ): JoinResult = withContext(dispatcher) {
        val cleanLink = inviteLink.trim()
        // Only rejected when both are missing. Id 0 with a link still joins, and a non-zero id
        // with a blank link can still return AlreadyMember.
        if (channelId == 0L && cleanLink.isBlank()) {
            return@withContext JoinResult.Error(JoinErrorReason.INVITE_LINK_INVALID, "Canal ID 0 y enlace vacío")
        }

        // 1. Membresía ya verificada en caché
        if (channelId != 0L && verifiedMemberships[channelId] == true) {
            return@withContext JoinResult.AlreadyMember
        }

        // 2. Si ya hay un join en progreso para este canal, esperar su resultado compartido
        val existingDeferred = if (channelId != 0L) inFlightJoins[channelId] else null
        // This lock-free fast path maps a failure of the shared await to an Error result instead
        // of throwing it to this caller.
        if (existingDeferred != null) {
            Log.d(TAG, "ensureJoined: Uniendo ya en progreso para canal $channelId. Esperando resultado compartido...")
            return@withContext try {
                existingDeferred.await()
            } catch (e: CancellationException) {
                JoinResult.Error(JoinErrorReason.CANCELLED, "Operación cancelada")
            } catch (e: Exception) {
                JoinResult.Error(JoinErrorReason.UNKNOWN, e.message)
            }
        }

        // The lock only guards the check-and-register step; the join itself runs outside it
        val lock = getChannelLock(channelId)
        val deferred = lock.withLock {
            // Checked again under the lock because another caller may have finished, or registered
            // a join, between the fast path and this point.
            if (channelId != 0L && verifiedMemberships[channelId] == true) {
                return@withContext JoinResult.AlreadyMember
            }

            val existingAfterLock = if (channelId != 0L) inFlightJoins[channelId] else null
            if (existingAfterLock != null) {
                return@withContext existingAfterLock.await()
            }

            val newDeferred = CompletableDeferred<JoinResult>()
            // The deferred is registered before the lock is released, so any later caller finds it
            // and waits instead of starting a second join. Channel ID 0 is not shared, since its
            // callers may carry different invite links.
            if (channelId != 0L) inFlightJoins[channelId] = newDeferred
            newDeferred
        }

        try {
            // withTimeoutOrNull gives null when timeoutMs runs out. With the 8000 ms default, a
            // join stuck for 9 s becomes a TIMEOUT error.
            val result = withTimeoutOrNull(timeoutMs) {
                // 3. Si ya es miembro, verificar en TDLib en lugar de invocar join (Skip join)
                val isActuallyMember = if (channelId != 0L) {
                    try {
                        client.isUserMemberOfChat(channelId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed membership query counts as "not a member" and falls through to
                        // a real join attempt.
                        false
                    }
                } else {
                    false
                }

                if (isActuallyMember) {
                    Log.i(TAG, "ensureJoined: Usuario ya es miembro activo de $channelId en TDLib.")
                    verifiedMemberships[channelId] = true
                    if (isOfficial) {
                        try { client.muteAndArchiveChat(channelId) } catch (e: Exception) {}
                    }
                    return@withTimeoutOrNull JoinResult.AlreadyMember
                }

                // 4. Validación de enlace vacío y retorno
                if (cleanLink.isBlank()) {
                    return@withTimeoutOrNull JoinResult.Error(JoinErrorReason.INVITE_LINK_INVALID, "Enlace de invitación no disponible para canal $channelId")
                }

                Log.i(TAG, "ensureJoined: Ejecutando unión real a canal $channelId vía enlace...")
                val joined = try {
                    client.joinChatByInviteLink(cleanLink)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Error en cliente TDLib al unir: ${e.message}")
                    false
                }

                if (!joined) {
                    Log.w(TAG, "ensureJoined: TDLib rechazó la unión o falló enlace para canal $channelId")
                    return@withTimeoutOrNull JoinResult.Error(JoinErrorReason.ACCESS_DENIED, "No fue posible unirse al canal $channelId")
                }

                Log.i(TAG, "ensureJoined: ¡Unión exitosa confirmada para canal $channelId!")
                if (channelId != 0L) {
                    verifiedMemberships[channelId] = true
                }

                // 5. Canales oficiales: silenciar y archivar
                if (isOfficial && channelId != 0L) {
                    try { client.muteAndArchiveChat(channelId) } catch (e: Exception) {}
                }

                // Not wrapped, so a failure here reaches the generic catch and yields an UNKNOWN
                // error even after a successful join.
                client.refreshChats()
                JoinResult.Success
            } ?: JoinResult.Error(JoinErrorReason.TIMEOUT, "Tiempo de espera agotado al unirse a canal $channelId")

            // Wakes every caller awaiting this channel's deferred with the same result.
            deferred.complete(result)
            result
        } catch (e: CancellationException) {
            // Waiters receive a CANCELLED error, while this caller rethrows to keep coroutine
            // cancellation working.
            deferred.complete(JoinResult.Error(JoinErrorReason.CANCELLED, "Operación cancelada"))
            throw e
        } catch (e: Exception) {
            val errResult = JoinResult.Error(JoinErrorReason.UNKNOWN, e.message)
            deferred.complete(errResult)
            errResult
        } finally {
            // Failed joins are not cached, so the next call retries. Success is remembered through
            // verifiedMemberships.
            inFlightJoins.remove(channelId)
        }
    }

    /**
     * Forces the next ensureJoined for this id to query the client again.
     */
    fun invalidateMember(channelId: Long) {
        verifiedMemberships.remove(channelId)
    }

    fun isVerifiedMember(channelId: Long): Boolean {
        return verifiedMemberships[channelId] == true
    }

    fun markVerifiedMember(channelId: Long) {
        verifiedMemberships[channelId] = true
    }

    /**
     * Channel locks are kept. A join already running still completes its own deferred for callers
     * that hold it.
     */
    fun reset() {
        verifiedMemberships.clear()
        inFlightJoins.clear()
    }

    companion object {
        private const val TAG = "TelegramJoinCoord"
    }
}
