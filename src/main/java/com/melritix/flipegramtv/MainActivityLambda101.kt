/*
 * Hands a track to an external player: each branch casts the two arguments to a URL string and a
 * title string. It marks the launch on the activity with the title, then opens the URL in the
 * external player from startPosition. All three branches are identical, so classId does not change
 * behaviour, and a non-String argument fails its cast before anything is marked.
 */
package com.melritix.flipegramtv

/**
 * startPosition is fixed at construction, so every call of one instance opens from the same
 * position whatever the arguments are.
 */
class MainActivityLambda101(
    val activity: MainActivity,
    val startPosition: Long,
    val classId: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = when (classId) {
                0 ->
                    {
                        val trackUrl = p1 as String
                        val mediaTitle = p2 as String
                        // The launch is marked before the player is opened, so the mark is already
                        // in place by the time openInExternalPlayer runs.
                        MainActivity.markExternalPlayerLaunched(activity, mediaTitle)
                        activity.openInExternalPlayer(trackUrl, mediaTitle, startPosition)
                        Unit
                    }
                1 ->
                    {
                        val trackUrl = p1 as String
                        val mediaTitle = p2 as String
                        MainActivity.markExternalPlayerLaunched(activity, mediaTitle)
                        activity.openInExternalPlayer(trackUrl, mediaTitle, startPosition)
                        Unit
                    }
                else ->
                    {
                        val trackUrl = p1 as String
                        val mediaTitle = p2 as String
                        MainActivity.markExternalPlayerLaunched(activity, mediaTitle)
                        activity.openInExternalPlayer(trackUrl, mediaTitle, startPosition)
                        Unit
                    }
            }
}
