/*
 * Wraps several small UI actions behind one zero-argument callable: the kind value picks a branch,
 * and that branch casts the four untyped slots to the types it needs. The secondary constructors
 * place their arguments into the slot order their branch reads and fix kind to 3, 2 or 5, while
 * the last one takes kind from the caller. The branches cover saving watch progress or toggling a
 * favorite off the main thread, restarting an infinite float animation, routing key presses,
 * choosing a player and handing playback to an external player. If a slot holds an object of the
 * wrong class, the cast throws only when the callable is invoked, not when it is built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.melritix.flipegramtv.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.animation.core.VectorConverter
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.db.FavoriteMovieEntity
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
import com.melritix.flipegramtv.ui.player.openInExternalPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Slots are typed Any? so that one class can carry the captures of every branch. Any kind outside
 * 0 to 8 falls through to the favorite toggle branch.
 */
class XuperTvHomeScreenLambda77(
    private val slot0: Any?,
    private val slot1: Any?,
    private val slot2: Any?,
    private val slot3: Any?,
    private val kind: Int,
) : () -> Any? {

    /**
     * Puts info, onRepair, state and context into slots 0 to 3, which is the layout branch 3
     * reads, with state in slot2 and context in slot3.
     */
    constructor(
        info: TelegramChatInfo,
        onRepair: ((Long) -> Unit)?,
        context: Context,
        state: MutableState<*>,
    ) : this(info, onRepair, state, context, 3)

    /**
     * Moves onValueChange into slot1 and the backspace and submit callbacks into slots 2 and 3, so
     * the argument order differs from the slot order.
     */
    constructor(
        key: String,
        onBackspace: () -> Unit,
        onSubmit: () -> Unit,
        onValueChange: (String) -> Unit,
    ) : this(key, onValueChange, onBackspace, onSubmit, 2)

    /**
     * Moves the scope to slot0 and the action to slot1, the layout branch 5 expects.
     */
    constructor(
        action: () -> Unit,
        scope: CoroutineScope,
        state: MutableState<Boolean>,
        requester: FocusRequester,
    ) : this(scope, action, state, requester, 5)

    /**
     * Stores value, callback, state and onDone in slots 0 to 3, the layout branch 4 reads, but
     * kind is left to the caller.
     */
    constructor(
        callback: Function1<*, *>,
        value: Any?,
        onDone: Function0<*>,
        state: MutableState<*>,
        kind: Int,
    ) : this(value, callback, state, onDone, kind)

    /**
     * Every branch ends in Unit, so the Any? result never carries data.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val scope = slot0 as CoroutineScope
            val callback = slot1 as ((WatchProgressEntity) -> Unit)?
            val progressState = slot2 as MutableState<WatchProgressEntity?>
            val dao = slot3 as WatchProgressDao
            // A pending entry is required: the !! throws if the state is already null, as it is on
            // a second call, because the next line clears it.
            val snapshot = progressState.value!!
            progressState.value = null
            // The write runs on Dispatchers.IO and is not awaited, so the callback below may fire
            // before the row is saved.
            scope.launch(Dispatchers.IO) {
                dao.saveProgress(snapshot)
            }
            // Hands the entry on with its position reset to the start
            callback?.invoke(snapshot.copy(lastPositionMs = 0L))
            Unit
        }

        1 -> {
            val startValue = slot0 as Float
            val transitionState = slot1 as InfiniteTransition.TransitionAnimationState<Float, AnimationVector1D>
            val endValue = slot2 as Float
            val animationSpec = slot3 as InfiniteRepeatableSpec<Float>
            // The animation is rebuilt only if either bound changed. For example, calling again
            // with 0f and 1f while it already runs 0f to 1f leaves it untouched.
            if (
                startValue != transitionState.initialValue ||
                endValue != transitionState.targetValue
            ) {
                transitionState.initialValue = startValue
                transitionState.targetValue = endValue
                // The new animation goes from the new start to the new end with the given spec and
                // a null initial velocity.
                transitionState.animation = TargetBasedAnimation(
                    animationSpec,
                    Float.VectorConverter,
                    startValue,
                    endValue,
                    null,
                )
                // Sets flags so that the parent transition refreshes this child, marks it
                // unfinished and starts it on the next frame.
                transitionState.transition.refreshChildNeeded = true
                transitionState.isFinished = false
                transitionState.startOnTheNextFrame = true
            }
            Unit
        }

        2 -> {
            val value = slot0 as String
            val onBackspace = slot2 as () -> Unit
            val onSubmit = slot3 as () -> Unit
            (slot1 as (String) -> Unit).let { onValueChange ->
                when (value) {
                    "⌫" -> {
                        onBackspace()
                        Unit
                    }
                    "+" -> {
                        onSubmit()
                        Unit
                    }
                    else -> {
                        onValueChange(value)
                        Unit
                    }
                }
            }
        }

        3 -> {
            val channel = slot0 as TelegramChatInfo
            val onRepairChannel = slot1 as ((Long) -> Unit)?
            val targetContext = slot3 as Context
            val chatId = channel.id
            (slot2 as MutableState<Any?>).value = null
            onRepairChannel?.invoke(chatId)
            Toast.makeText(
                targetContext,
                "Reparando ${channel.title}...",
                Toast.LENGTH_SHORT,
            ).show()
            Unit
        }

        4 -> {
            // Order matters here: the details go to the callback first, then the state is cleared,
            // then the completion function runs.
            val settings = slot0 as TmdbProductionDetails
            (slot1 as (TmdbProductionDetails) -> Unit)(settings)
            (slot2 as MutableState<Any?>).value = null
            (slot3 as () -> Unit)()
            Unit
        }

        5 -> {
            val coroutineScope = slot0 as CoroutineScope
            val impl = slot1 as () -> Unit
            val effect = slot2 as MutableState<Boolean>
            val settings = slot3 as FocusRequester
            // The boolean works as a reentrancy guard. It is set before impl runs and is reset
            // only after requestFocus inside the launched coroutine, so presses in between are
            // ignored.
            if (!effect.value) {
                effect.value = true
                impl()
                coroutineScope.launch {
                    settings.requestFocus()
                    effect.value = false
                }
            }
            Unit
        }

        6 -> {
            val modifier = slot0 as MediaItem?
            val onPlayVlc = slot1 as ((MediaItem) -> Unit)?
            val onPlayMpv = slot2 as ((MediaItem) -> Unit)?
            val onPlay = slot3 as (MediaItem) -> Unit
            // A null item does nothing. Otherwise only the first non-null handler runs, in the
            // order VLC, MPV, then the plain onPlay.
            if (modifier != null) {
                if (onPlayVlc != null) {
                    onPlayVlc(modifier)
                } else if (onPlayMpv != null) {
                    onPlayMpv(modifier)
                } else {
                    onPlay(modifier)
                }
            }
            Unit
        }

        7 -> {
            val playerView = slot0 as ExoPlayer
            val title = slot1 as Context
            val name = slot2 as String
            val url = slot3 as String
            // The position is read before pausing, so the external player receives the point where
            // playback was, in milliseconds.
            val isCancelled = playerView.currentPosition
            // An exception from pause is swallowed so that the handoff to the external player
            // still takes place.
            try {
                playerView.pause()
            } catch (e: Exception) {
            }
            (title as? MainActivity)?.viewModel?.onExitPlayer(true)
            openInExternalPlayer(title, name, url, isCancelled)
            Unit
        }

        8 -> {
            val save = slot0 as FocusRequester
            val onBoolean = slot1 as (Boolean) -> Unit
            // When the flag is true, it is set to false through onBoolean and focus goes to save.
            // Otherwise the slot3 function runs.
            if ((slot2 as MutableState<Boolean>).value) {
                onBoolean(false)
                save.requestFocus()
            } else {
                (slot3 as () -> Unit)()
            }
            Unit
        }

        else -> {
            // Reached for kind 9 and for any other value not handled above.
            val detailScope = slot0 as CoroutineScope
            val survivingByKey = slot1 as FavoriteDao
            val media = slot2 as MediaItem
            val isMatch = slot3 as State<*>
            detailScope.launch(Dispatchers.IO) {
                // Because the test is == true, a null or non-Boolean value counts as false and
                // leads to an insert. The value is read inside the IO coroutine, so it is the
                // value at run time, not at invoke.
                if (isMatch.value == true) {
                    survivingByKey.deleteFavorite(media.id)
                } else {
                    survivingByKey.insertFavorite(FavoriteMovieEntity.fromMediaItem(media))
                }
            }
            Unit
        }
    }
}
