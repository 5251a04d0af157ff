package com.melritix.flipegramtv.data.stream.v3

import java.util.Objects
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

val <T> TdlResult<T>.errorMessage: String?
    get() = (this as? TdlResult.Failure)?.error?.message

@Suppress("UNCHECKED_CAST")
val <T> TdlResult<T>.valueOrNull: T?
    get() = (this as? TdlResult.Success<T>)?.value

/**
 * Cancelling the coroutine does not withdraw the request, and a later reply is ignored.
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
            // The cast is unchecked; any reply that is not an Error is taken to be the T the
            // function declares.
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
    } catch (e: Throwable) {
        // Any other throwable, cancellation included, becomes a Failure with code -1.
        TdlResult.Failure(TdlError(-1, e.message ?: "Unknown error"))
    }
}
