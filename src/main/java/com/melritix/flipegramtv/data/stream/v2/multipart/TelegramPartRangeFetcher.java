package com.melritix.flipegramtv.data.stream.v2.multipart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import kotlin.coroutines.Continuation;

/**
 * Kotlin suspend signature: the range bytes arrive through the continuation or as the return
 * value.
 */
public interface TelegramPartRangeFetcher {
    @Nullable
    Object fetchRange(
            int fileId,
            long startOffset,
            long endOffset,
            int priority,
            @NonNull Continuation<? super byte[]> continuation) throws IOException;
}
