/*
 * Serves two unrelated callers with one holder of an int and three untyped values: media3's
 * ListenerSet calls invoke for each AnalyticsListener, and TDLib calls onResult with a reply. What
 * the fields hold depends on which interface the instance is handed to, and the casts differ, so
 * one instance cannot serve both.
 */
package com.melritix.flipegramtv.data.telegram

import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Shared holder of three values and a number, used both as an analytics listener event
 * and as a TDLib result handler.
 */
class EventOrResultHandler(val number: Int, val first: Any?, val second: Any?, val third: Any?) :
    ListenerSet.Event<AnalyticsListener>, Client.ResultHandler {

    /**
     * Used as an event, first must be an EventTime and second and third PositionInfo values, with
     * number passed through as an int; other types throw ClassCastException.
     */
    override fun invoke(listener: AnalyticsListener) {
        DefaultAnalyticsCollector.`$r8$lambda$2m_ne6IhU2m9fjZJQqLsB4n1_zc`(
            first as AnalyticsListener.EventTime,
            number,
            second as Player.PositionInfo,
            third as Player.PositionInfo,
            listener)
    }

    /**
     * Used as a result handler, first must be the manager, second an ObjectRef holder and third a
     * CountDownLatch; number goes through unchanged.
     */
    override fun onResult(result: TdApi.Object) {
        TelegramClientManager.onChatDetailsObjectResult(
            first as TelegramClientManager,
            number,
            second as Ref.ObjectRef<Any?>,
            third as CountDownLatch,
            result)
    }
}
