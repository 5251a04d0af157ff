/*
 * Adapts TDLib's callback-based Client to coroutines and fans file updates out to collectors.
 * Updates enter through dispatchUpdate, go into a shared flow, and each consumer filters them by
 * file id. Request helpers call sendSuspendingResult, which wraps sendSuspending and turns TDLib
 * errors and unexpected throwables into a TdlResult while letting cancellation propagate.
 * sendDownloadFile skips the reply and only reports whether sending threw.
 */
package com.melritix.flipegramtv.data.stream.v3

import java.util.Objects
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi
import org.drinkless.tdlib.TdApi.CancelDownloadFile
import org.drinkless.tdlib.TdApi.DeleteFile
import org.drinkless.tdlib.TdApi.DownloadFile
import org.drinkless.tdlib.TdApi.File
import org.drinkless.tdlib.TdApi.FileDownloadedPrefixSize
import org.drinkless.tdlib.TdApi.GetFile
import org.drinkless.tdlib.TdApi.GetFileDownloadedPrefixSize
import org.drinkless.tdlib.TdApi.Ok

/**
 * Suspending wrappers around TDLib file requests, plus a shared stream of
 * [TdApi.UpdateFile] updates fed by [dispatchUpdate].
 */
object TdCoroutinesAdapter {

    /**
     * With replay = 1, a new collector first receives the latest update of any file, so a per-file
     * filter may see one stale update or none. With 64 extra slots and DROP_OLDEST, slow
     * collectors lose the oldest updates instead of blocking the sender.
     */
    private val _fileUpdates = MutableSharedFlow<TdApi.UpdateFile>(
        replay = 1,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val fileUpdates: SharedFlow<TdApi.UpdateFile> = _fileUpdates.asSharedFlow()

    /** The updates of one file only. */
    fun fileUpdates(fileId: Int): Flow<TdApi.UpdateFile> = FileIdFilterFlow(fileUpdates, fileId)

    /**
     * Every other kind of TDLib object is ignored, so the client's whole update stream can be
     * passed in.
     */
    fun dispatchUpdate(update: TdApi.Object) {
        if (update is TdApi.UpdateFile) {
            // With DROP_OLDEST, tryEmit never suspends and always succeeds, so its result is not
            // checked.
            _fileUpdates.tryEmit(update)
        }
    }

    suspend fun getFile(client: Client, fileId: Int): TdlResult<File> =
        client.sendSuspendingResult(GetFile(fileId))

    /** Fire-and-forget download request; returns false if sending failed. */
    fun sendDownloadFile(
        client: Client,
        fileId: Int,
        priority: Int = 1,
        offset: Long = 0L,
        limit: Long = 0L,
        synchronous: Boolean = false,
    ): Boolean {
        // A null handler means the reply is never observed, and any exception from send becomes
        // false.
        return try {
            client.send(
                DownloadFile(fileId, priority, offset, limit, synchronous),
                null,
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun downloadFile(
        client: Client,
        fileId: Int,
        priority: Int = 1,
        offset: Long = 0L,
        limit: Long = 0L,
        synchronous: Boolean = false,
    ): TdlResult<File> =
        client.sendSuspendingResult(
            DownloadFile(fileId, priority, offset, limit, synchronous),
        )

    suspend fun cancelDownloadFile(
        client: Client,
        fileId: Int,
        onlyIfPending: Boolean = false,
    ): TdlResult<Ok> =
        client.sendSuspendingResult(CancelDownloadFile(fileId, onlyIfPending))

    suspend fun deleteFile(client: Client, fileId: Int): TdlResult<Ok> =
        client.sendSuspendingResult(DeleteFile(fileId))

    suspend fun getFileDownloadedPrefixSize(
        client: Client,
        fileId: Int,
        offset: Long,
    ): TdlResult<FileDownloadedPrefixSize> =
        client.sendSuspendingResult(GetFileDownloadedPrefixSize(fileId, offset))
}

/**
 * Null unless this is a Failure.
 */
val <T> TdlResult<T>.errorMessage: String?
    get() = (this as? TdlResult.Failure)?.error?.message

@Suppress("UNCHECKED_CAST")
val <T> TdlResult<T>.valueOrNull: T?
    get() = (this as? TdlResult.Success<T>)?.value

/**
 * The continuation is resumed once from TDLib's callback. If the caller is cancelled first, the
 * request still runs in TDLib and the late resume is dropped.
 */
suspend fun <T : TdApi.Object> Client.sendSuspending(function: TdApi.Function<T>): T = suspendCancellableCoroutine { continuation ->
    send(function) { result ->
        if (result is TdApi.Error) {
            continuation.resumeWithException(
                TdlError(
                    code = result.code,
                    message = Objects.requireNonNull(result.message)
                )
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            continuation.resume(result as T)
        }
    }
}

suspend fun <T : TdApi.Object> Client.sendSuspendingResult(
    function: TdApi.Function<T>
): TdlResult<T> {
    return try {
        TdlResult.Success(sendSuspending(function))
    } catch (e: TdlError) {
        TdlResult.Failure(e)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any other throwable, apart from cancellation, becomes a Failure with code -1.
        TdlResult.Failure(TdlError(-1, e.message ?: "Unknown error"))
    }
}
