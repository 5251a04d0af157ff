package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.LifecycleOwner

/** Registers a [ResumeFocusObserver] on the owner's lifecycle while the effect is active. */
class FocusResetEffect(
    private val owner: LifecycleOwner,
    private val focusRequester: FocusRequester,
    private val firstFlag: MutableState<Boolean>,
    private val secondFlag: MutableState<Boolean>,
    private val firstValue: MutableState<String?>,
    private val secondValue: MutableState<String?>,
    private val variant: Int,
) : Function1<Any?, Any?> {

    /**
     * Must run as the body of a DisposableEffect. The observer added here is the same instance
     * removed in onDispose, so observers never pile up when the effect restarts.
     */
    override fun invoke(p1: Any?): Any? {
        val scope = p1 as DisposableEffectScope
        // Both branches differ only in the variant handed on: 0 reads the flags through .value,
        // any other value hands on variant 1.
        when (variant) {
            0 -> {
                val observer = ResumeFocusObserver(focusRequester, firstFlag, secondFlag, firstValue, secondValue, 0)
                owner.lifecycle.addObserver(observer)
                return scope.onDispose { owner.lifecycle.removeObserver(observer) }
            }
            else -> {
                val observer = ResumeFocusObserver(focusRequester, firstFlag, secondFlag, firstValue, secondValue, 1)
                owner.lifecycle.addObserver(observer)
                return scope.onDispose { owner.lifecycle.removeObserver(observer) }
            }
        }
    }
}
