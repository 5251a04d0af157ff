package com.melritix.flipegramtv.data.updater

/**
 * The update description read from the store. hasUpdate is true when its versionCode is newer
 * than the installed build's.
 */
data class UpdateInfo(
    val hasUpdate: Boolean,
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val apkUrl: String
)
