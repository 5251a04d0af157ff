/*
 * Binds a one-argument callback to a category as a no-argument action. Id 0 calls the callback
 * directly, and any other id plays the select sound first.
 */
package com.melritix.flipegramtv.ui.home

import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.ui.theme.TvSoundManager

class XuperTvHomeScreenKtExternalSyntheticLambda4 : () -> Any? {
    // 0 invokes the callback directly; any other value plays the select sound first.
    @JvmField val `$r8$classId`: Int
    /**
     * Receives f$1 even when the category is null.
     */
    @JvmField val `f$0`: (Any?) -> Any?
    @JvmField val `f$1`: MediaCategory?

    constructor(function1: (Any?) -> Any?, mediaCategory: MediaCategory?, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = function1
        this.`f$1` = mediaCategory
    }

    override fun invoke(): Any? {
        if (this.`$r8$classId` == 0) {
            this.`f$0`.invoke(this.`f$1`)
            return Unit
        }
        TvSoundManager.playSelectSound()
        this.`f$0`.invoke(this.`f$1`)
        return Unit
    }
}
