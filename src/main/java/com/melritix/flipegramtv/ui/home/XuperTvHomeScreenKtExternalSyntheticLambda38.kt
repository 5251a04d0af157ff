/*
 * Adapts a three-argument callback to a four-argument one by putting a fixed category key first,
 * chosen by the class id. The ids map as 0 movies, 1 sagas, 2 series, 3 kids, 4 anime, 5 concerts
 * and 6 personal_videos, and any other id gives personal_collections.
 */
package com.melritix.flipegramtv.ui.home

class XuperTvHomeScreenKtExternalSyntheticLambda38 : (Any?, Any?, Any?) -> Any? {
    // Selects which category key is passed to the callback.
    @JvmField val `$r8$classId`: Int
    /**
     * When this is null, every branch only returns Unit.
     */
    @JvmField val `f$0`: ((Any?, Any?, Any?, Any?) -> Any?)?

    constructor(i: Int, function: ((Any?, Any?, Any?, Any?) -> Any?)?) {
        this.`$r8$classId` = i
        this.`f$0` = function
    }

    /**
     * The casts run before the null check, so a non-String third argument throws even when the
     * callback is null. The first two arguments may be null.
     */
    override fun invoke(rawItem: Any?, rawChar: Any?, rawSubtitle: Any?): Any? {
        val function = this.`f$0`
        val item = rawItem as String?
        val ch = rawChar as Char?
        val subtitle = rawSubtitle as String
        when (this.`$r8$classId`) {
            0 -> {
                if (function != null) {
                    function.invoke("movies", item, ch, subtitle)
                }
                return Unit
            }
            1 -> {
                if (function != null) {
                    function.invoke("sagas", item, ch, subtitle)
                }
                return Unit
            }
            2 -> {
                if (function != null) {
                    function.invoke("series", item, ch, subtitle)
                }
                return Unit
            }
            3 -> {
                if (function != null) {
                    function.invoke("kids", item, ch, subtitle)
                }
                return Unit
            }
            4 -> {
                if (function != null) {
                    function.invoke("anime", item, ch, subtitle)
                }
                return Unit
            }
            5 -> {
                if (function != null) {
                    function.invoke("concerts", item, ch, subtitle)
                }
                return Unit
            }
            6 -> {
                if (function != null) {
                    function.invoke("personal_videos", item, ch, subtitle)
                }
                return Unit
            }
            else -> {
                // Ids outside 0..6, including negative ones, end up in this branch.
                if (function != null) {
                    function.invoke("personal_collections", item, ch, subtitle)
                }
                return Unit
            }
        }
    }
}
