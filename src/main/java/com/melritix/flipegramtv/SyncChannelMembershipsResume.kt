/*
 * Delegates to syncChannelMemberships, always passing 0L as the argument.
 */
package com.melritix.flipegramtv

internal suspend fun MainViewModel.resumeSyncChannelMemberships(): Unit {
    syncChannelMemberships(0L)
}
