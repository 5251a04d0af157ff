/*
 * Returns one of the activity's view-model pieces, chosen by classId: a lazily cached default
 * factory, its ViewModelStore, or its default creation extras.
 */
package com.melritix.flipegramtv

import androidx.lifecycle.SavedStateViewModelFactory

class MainActivityViewModelLambda(
    private val activity: MainActivity,
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        // Built once and cached in mDefaultFactory, so later calls return the same factory.
        0 -> activity.mDefaultFactory.let { f ->
            if (f == null) {
                SavedStateViewModelFactory(activity.application, activity, activity.intent?.extras)
                    .also { activity.mDefaultFactory = it }
            } else {
                f
            }
        }
        1 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}
